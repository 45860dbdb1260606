// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.TickContainerAccess;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter, BiomeManager.NoiseBiomeSource, StructureAccess {
    protected final ShortList[] postProcessing;
    private volatile boolean unsaved;
    private volatile boolean isLightCorrect;
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final UpgradeData upgradeData;
    protected final @Nullable BlendingData blendingData;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new ConcurrentHashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new ConcurrentHashMap<>();
    protected final ChunkSkyLightSources skyLightSources;
    protected long inhabitedTime;
    private @Nullable NoiseChunk noiseChunk;

    public ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor, PalettedContainerFactory containerFactory,
                       long inhabitedTime, LevelChunkSection @Nullable [] sections, @Nullable BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        this.inhabitedTime = inhabitedTime;
        this.postProcessing = new ShortList[this.sections.length];
        this.blendingData = blendingData;
        this.skyLightSources = new ChunkSkyLightSources(levelHeightAccessor);
        // A sections array of the wrong length is dropped silently here; Minecraft drops it too,
        // but logs a warning.
        if (sections != null && sections.length == this.sections.length) System.arraycopy(sections, 0, this.sections, 0, sections.length);
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(containerFactory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    /** The lowest block Y of the highest non-empty section, or the minimum Y when all are empty. */
    public int getHighestSectionPosition() {
        int index = getHighestFilledSectionIndex();
        return index < 0 ? getMinY() : getSectionYFromSectionIndex(index) << 4;
    }

    /** The state of a cell of this chunk's sections, or {@code outside} beyond its build height. */
    protected BlockState sectionBlockState(BlockPos pos, BlockState outside) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return outside;
        LevelChunkSection section = getSection(getSectionIndex(y));
        return section.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Fluids.EMPTY.defaultFluidState();
        return getSection(getSectionIndex(y)).getFluidState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, Block.UPDATE_ALL);
    }

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void addEntity(Entity entity);

    public abstract void removeBlockEntity(BlockPos pos);

    public abstract TickContainerAccess<Block> getBlockTicks();

    public abstract TickContainerAccess<Fluid> getFluidTicks();

    public abstract ChunkStatus getPersistedStatus();

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.get(type) != null;
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return Collections.unmodifiableSet(heightmaps.entrySet());
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = heightmaps.get(type);
        if (heightmap == null) {
            Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
            heightmap = heightmaps.get(type);
        }
        return heightmap.getFirstAvailable(x & 15, z & 15) - 1;
    }

    @Override
    public @Nullable StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    @Override
    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        markUnsaved();
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Map.copyOf(structureStarts);
    }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
        markUnsaved();
    }

    @Override
    public LongSet getReferencesForStructure(Structure structure) {
        return structuresRefences.getOrDefault(structure, new LongOpenHashSet());
    }

    @Override
    public void addReferenceForStructure(Structure structure, long reference) {
        structuresRefences.computeIfAbsent(structure, s -> LongSets.synchronize(new LongOpenHashSet())).add(reference);
        markUnsaved();
    }

    @Override
    public Map<Structure, LongSet> getAllReferences() {
        return Map.copyOf(structuresRefences);
    }

    @Override
    public void setAllReferences(Map<Structure, LongSet> references) {
        structuresRefences.clear();
        structuresRefences.putAll(references);
        markUnsaved();
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        this.isLightCorrect = lightCorrect;
        markUnsaved();
    }

    public void markPosForPostProcessing(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getOrCreateOffsetList(postProcessing, getSectionIndex(pos.getY())).add(ProtoChunk.packOffsetCoordinates(pos));
        }
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void addPackedPostProcess(ShortList packed, int sectionIndex) {
        getOrCreateOffsetList(postProcessing, sectionIndex).addAll(packed);
    }

    public static ShortList getOrCreateOffsetList(ShortList[] lists, int index) {
        if (lists[index] == null) lists[index] = new ShortArrayList();
        return lists[index];
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(chunkPos, tag), tag);
    }

    public @Nullable CompoundTag getBlockEntityNbt(BlockPos pos) {
        return pendingBlockEntities.get(pos);
    }

    public @Nullable CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity blockEntity = getBlockEntity(pos);
        return blockEntity != null ? blockEntity.saveWithFullMetadata(registries) : pendingBlockEntities.get(pos);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public UpgradeData getUpgradeData() {
        return upgradeData;
    }

    public @Nullable BlendingData getBlendingData() {
        return blendingData;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public void initializeLightSources() {
        skyLightSources.fillFrom(this);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = QuartPos.fromBlock(getMinY());
        int y = Mth.clamp(quartY, minQuart, minQuart + QuartPos.fromBlock(getHeight()) - 1);
        return sections[getSectionIndex(QuartPos.toBlock(y))].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, sampler, quartX, QuartPos.fromSection(getSectionYFromSectionIndex(i)), quartZ);
        }
    }

    public synchronized NoiseChunk getOrCreateNoiseChunk(java.util.function.Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) {
            noiseChunk = factory.apply(this);
        }
        return noiseChunk;
    }
}
