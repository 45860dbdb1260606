// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a chunk under generation: each block edit primes any missing heightmap the current status
 * needs and then updates it, and block entities are stored without the block-state check a loaded
 * chunk applies.
 */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final List<Entity> entities = Collections.synchronizedList(new ArrayList<>());
    private final ProtoChunkTicks<Block> blockTicks;
    private final ProtoChunkTicks<Fluid> fluidTicks;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
                      @Nullable BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), heightAccessor, containerFactory, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection @Nullable [] sections, ProtoChunkTicks<Block> blockTicks,
                      ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
                      @Nullable BlendingData blendingData) {
        super(pos, upgradeData, heightAccessor, containerFactory, 0L, sections, blendingData);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return sectionBlockState(pos, Blocks.VOID_AIR.defaultBlockState());
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunkSection section = getSection(getSectionIndex(y));
        if (section.hasOnlyAir() && state.is(Blocks.AIR)) return state;
        BlockState old = section.setBlockState(x & 15, y & 15, z & 15, state);
        if (state.getLightEmission() != old.getLightEmission() || state.getLightBlock() != old.getLightBlock()) {
            skyLightSources.update(this, x & 15, y, z & 15);
        }
        EnumSet<Heightmap.Types> types = status.heightmapsAfter();
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : types) {
            if (heightmaps.get(type) == null) missing.add(type);
        }
        Heightmap.primeHeightmaps(this, missing);
        for (Heightmap.Types type : types) heightmaps.get(type).update(x & 15, y, z & 15, state);
        return old;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        pendingBlockEntities.remove(blockEntity.getBlockPos());
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public Map<BlockPos, net.minecraft.nbt.CompoundTag> getBlockEntityNbts() {
        return Collections.unmodifiableMap(pendingBlockEntities);
    }

    @Override
    public void addEntity(Entity entity) {
        // Keeps the Entity object itself, passengers included; Minecraft skips passengers and
        // stores a saved tag instead.
        entities.add(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        markUnsaved();
    }

    @Override
    public ProtoChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public ProtoChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public static short packOffsetCoordinates(BlockPos pos) {
        return (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    }

    public static BlockPos unpackOffsetCoordinates(short packed, int sectionY, ChunkPos chunkPos) {
        return new BlockPos(SectionPos.sectionToBlockCoord(chunkPos.x(), packed & 15), SectionPos.sectionToBlockCoord(sectionY, packed >>> 4 & 15),
                SectionPos.sectionToBlockCoord(chunkPos.z(), packed >>> 8 & 15));
    }
}
