/*
 * Lets world generation code written for ordinary levels run against a single layer in that
 * layer's own Y coordinates, translating each block access to the world level underneath by adding
 * the layer's shift. Block reads check the write buffer before the parent, so code sees its own
 * unflushed writes; writes are only recorded, keyed by world position, together with the block the
 * parent held at the first write. flushWrites checks every changed entry against the parent before
 * applying any, and close flushes, then hands over post-processing marks from the biome views,
 * scheduled ticks and queued entities.
 */
package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

/**
 * One layer's native view of a world-coordinate level: native Y = world Y - shift. The view reports
 * the layer's generation span as its height; block writes are buffered inside the writable window and
 * merged into the parent by {@link #close()} (and before structure pieces write through the parent),
 * failing with {@link LayerMergeConflictException} where the parent changed meanwhile. Writes outside
 * the window go to the drop recorder, and surface heights above the window come from the heightmap scan.
 * Chunks handed out are native biome views. Not thread-safe.
 */
public final class LayerWorldGenLevel implements WorldGenLevel, AutoCloseable {
    /** Fills {@code out} (index x | z << 4) with the layer-native Y of the highest block matching the type. */
    @FunctionalInterface
    public interface OutsideWindowHeightmapScan {
        /**
         * Out holds 256 entries, indexed as the interface describes; the level caches each filled
         * array per chunk and type.
         */
        void scan(int chunkX, int chunkZ, Heightmap.Types type, int[] out);
    }

    private final WorldGenLevel parent;
    private final Layer layer;
    private final LayerHeightAccessor window;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState randomState;
    private final PalettedContainerFactory containerFactory;
    private final @Nullable OutsideWindowHeightmapScan heightmapScan;
    private final @Nullable BiConsumer<BlockPos, BlockState> dropRecorder;
    /**
     * Fixed-seed source handed out by getRandom; reseedFeatureRandom resets it so each feature can
     * draw a reproducible sequence.
     */
    private final RandomSource random = new XoroshiroRandomSource(0L);
    /**
     * Keyed by world position in insertion order, so flushWrites applies writes in the order they
     * were first made.
     */
    private final Map<BlockPos, PendingWrite> pending = new LinkedHashMap<>();
    /**
     * Packed world section positions holding pending writes; airInParent uses them so a section
     * still all air in the parent is not skipped while it has buffered blocks.
     */
    private final Set<Long> pendingSections = new HashSet<>();
    /**
     * Block entities created for pending writes, by world position; setBlock drops an entry so a
     * replaced block gets a fresh one.
     */
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /**
     * Biome-only chunk views, cached by packed chunk position for the life of this level.
     */
    private final Map<Long, ProtoChunk> biomeViews = new HashMap<>();
    /**
     * Heightmap scan results per chunk and type, so each chunk is scanned at most once per type.
     */
    private final Map<ScanKey, int[]> scans = new HashMap<>();
    private final CubeWorldGenRegion.TickBuffer<Block> blockTicks;
    private final CubeWorldGenRegion.TickBuffer<Fluid> fluidTicks;
    private final List<Entity> entities = new ArrayList<>();
    private boolean closed;

    public LayerWorldGenLevel(WorldGenLevel parent, Layer layer, LayerHeightAccessor heightAccessor,
                              NoiseBasedChunkGenerator generator, RandomState randomState,
                              PalettedContainerFactory containerFactory) {
        // Without a scan or drop recorder, height queries read the full generation span and writes
        // outside the window are refused without being reported.
        this(parent, layer, heightAccessor, generator, randomState, containerFactory, null, null);
    }

    public LayerWorldGenLevel(WorldGenLevel parent, Layer layer, LayerHeightAccessor heightAccessor,
                              NoiseBasedChunkGenerator generator, RandomState randomState,
                              PalettedContainerFactory containerFactory,
                              @Nullable OutsideWindowHeightmapScan heightmapScan,
                              @Nullable BiConsumer<BlockPos, BlockState> dropRecorder) {
        this.parent = parent;
        this.layer = layer;
        this.window = heightAccessor;
        this.generator = generator;
        this.randomState = randomState;
        this.containerFactory = containerFactory;
        this.heightmapScan = heightmapScan;
        this.dropRecorder = dropRecorder;
        // Tick buffers store positions through toWorld, so ticks scheduled in native Y reach the
        // parent at world Y when drained on close.
        this.blockTicks = new CubeWorldGenRegion.TickBuffer<>(this::toWorld);
        this.fluidTicks = new CubeWorldGenRegion.TickBuffer<>(this::toWorld);
    }

    public Layer layer() {
        return layer;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public void reseedFeatureRandom(long seed) {
        random.setSeed(seed);
    }

    /** The native feature origin of a chunk: its min corner at the bottom section of the layer. */
    public BlockPos origin(ChunkPos chunk) {
        // Y is the bottom of the lowest section of the generation span, so a generation min of -64
        // gives -64 and a min of -60 gives -64 as well.
        return new BlockPos(chunk.getMinBlockX(), SectionPos.sectionToBlockCoord(getMinSectionY()), chunk.getMinBlockZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Block coordinates go to the generator's biome source as quarts without any shift, so pos
        // must be native.
        return generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()), randomState.sampler());
    }

    boolean isViewOf(WorldGenLevel level) {
        return parent == level;
    }

    @Override
    public int getMinY() {
        return layer.generationMinY();
    }

    @Override
    public int getHeight() {
        return layer.generationHeight();
    }

    @Override
    public long getSeed() {
        return parent.getSeed();
    }

    @Override
    public ServerLevel getLevel() {
        return parent.getLevel();
    }

    @Override
    public RegistryAccess registryAccess() {
        return parent.registryAccess();
    }

    @Override
    public int getSeaLevel() {
        return generator.getSeaLevel();
    }

    @Override
    public long getGameTime() {
        return parent.getGameTime();
    }

    @Override
    public long nextSubTickCount() {
        return parent.nextSubTickCount();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
        parent.setCurrentlyGenerating(currentlyGenerating);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return parent.hasChunk(chunkX, chunkZ);
    }

    /** A native view of the chunk over the window holding the layer's biomes; its post-processing marks are merged. */
    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        // Status and require are ignored; every call for the same chunk returns the same view,
        // built once.
        return biomeViews.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> {
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            // Sections cover the window, not the generation span, and each is filled with biomes
            // sampled at its own native quart Y.
            LevelChunkSection[] sections = new LevelChunkSection[window.getSectionsCount()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(containerFactory);
                sections[i].fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler(),
                        QuartPos.fromBlock(pos.getMinBlockX()),
                        QuartPos.fromSection(window.getSectionYFromSectionIndex(i)),
                        QuartPos.fromBlock(pos.getMinBlockZ()));
            }
            // The window is the view's height accessor, so section indices and post-processing
            // lists line up with the window for the translation done in close.
            return new ProtoChunk(pos, UpgradeData.EMPTY, sections, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                    window, containerFactory, null);
        });
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockPos worldPos = toWorld(pos);
        PendingWrite write = pending.get(worldPos);
        // A buffered write wins over the parent, so later reads see blocks this view has not yet
        // flushed.
        return write != null ? write.state : parent.getBlockState(worldPos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockPos worldPos = toWorld(pos);
        PendingWrite write = pending.get(worldPos);
        if (write == null) {
            return isOutsideBuildHeight(pos.getY()) ? null : parent.getBlockEntity(worldPos);
        }
        // A buffered state without a block entity hides whatever entity the parent holds at that
        // position.
        if (!write.state.hasBlockEntity() || !(write.state.getBlock() instanceof EntityBlock block)) {
            return null;
        }
        // Created on first request from the buffered state and kept until the position is written
        // again or the buffer is flushed.
        return blockEntities.computeIfAbsent(worldPos, key -> block.newBlockEntity(key, write.state));
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return window.isInsideBuildHeight(pos.getY()) && parent.ensureCanWrite(toWorld(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockPos worldPos = toWorld(pos);
        // Writes outside the window, or outside the parent's build height, are reported in world
        // coordinates to the drop recorder when there is one and then refused.
        if (!window.isInsideBuildHeight(pos.getY()) || parent.isOutsideBuildHeight(worldPos)) {
            if (dropRecorder != null) {
                dropRecorder.accept(worldPos, state);
            }
            return false;
        }
        if (!parent.ensureCanWrite(worldPos)) {
            return false;
        }
        PendingWrite write = pending.get(worldPos);
        if (write == null) {
            // The first write keeps the parent's state at that moment as the baseline flushWrites
            // checks against; later writes only replace the target state and flags.
            pending.put(worldPos, new PendingWrite(parent.getBlockState(worldPos), state, flags));
            pendingSections.add(SectionPos.asLong(worldPos.getX() >> 4, worldPos.getY() >> 4, worldPos.getZ() >> 4));
        } else {
            write.state = state;
            write.flags = flags;
        }
        // Any entity made for the previous buffered state is dropped so the next read builds one
        // for the new state.
        blockEntities.remove(worldPos);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Native Y becomes world Y here; the entity is only queued and reaches the parent when
        // close runs.
        entity.setPos(entity.getX(), entity.getY() + layer.shift(), entity.getZ());
        entities.add(entity);
        return true;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    /**
     * The native Y above the highest block matching the type. Inside a window, the live blocks of the
     * window decide unless the scanned pristine surface lies above it.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> matches = type.isOpaque();
        int top = getMaxY();
        int bottom = getMinY();
        int scanned = Integer.MIN_VALUE;
        if (heightmapScan != null) {
            scanned = scan(type, x, z);
            // A scanned top above the window is taken as is: a window topping out at 63 and a scan
            // of 80 give 81, with no block reads.
            if (scanned > window.getMaxY()) {
                return scanned + 1;
            }
            top = window.getMaxY();
            bottom = window.getMinY();
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Without a scan, the parent chunk is fetched once so whole air sections can be skipped.
        ChunkAccess parentChunk = heightmapScan == null ? parent.getChunk(x >> 4, z >> 4) : null;
        for (int y = top; y >= bottom; y--) {
            int worldY = y + layer.shift();
            // Checked at the top of each world section or at the first row; y then drops to that
            // section's bottom and the loop's decrement lands on the section below, so world Y 31
            // jumps to 16 then 15.
            if (parentChunk != null && ((worldY & 15) == 15 || y == top) && airInParent(parentChunk, x, worldY, z)) {
                y -= worldY & 15;
                continue;
            }
            if (matches.test(getBlockState(cursor.set(x, y, z)))) {
                return y + 1;
            }
        }
        // Nothing matched in the rows read: a scan below the window wins, otherwise the bottom row
        // read is returned.
        return heightmapScan != null && scanned < bottom ? scanned + 1 : bottom;
    }

    private boolean airInParent(ChunkAccess chunk, int x, int worldY, int z) {
        int index = chunk.getSectionIndex(worldY);
        // Sections outside the chunk's range count as air, but a section with buffered writes
        // never does.
        return (index < 0 || index >= chunk.getSectionsCount() || chunk.getSection(index).hasOnlyAir())
                && !pendingSections.contains(SectionPos.asLong(x >> 4, worldY >> 4, z >> 4));
    }

    private int scan(Heightmap.Types type, int x, int z) {
        int[] heights = scans.computeIfAbsent(new ScanKey(x >> 4, z >> 4, type), key -> {
            int[] out = new int[256];
            heightmapScan.scan(key.chunkX(), key.chunkZ(), key.type(), out);
            return out;
        });
        // Column index x | z << 4 within the chunk, so block (17, 35) reads entry 1 | 3 << 4 = 49.
        return heights[(x & 15) | (z & 15) << 4];
    }

    /** Publishes the buffered block writes and their block entities to the parent. */
    void flushWrites() {
        List<ChangedWrite> changed = new ArrayList<>();
        for (Map.Entry<BlockPos, PendingWrite> entry : pending.entrySet()) {
            PendingWrite write = entry.getValue();
            // Entries whose target is the same state object as the baseline and that hold no block
            // entity changed nothing and are skipped.
            if (write.state == write.initial && !blockEntities.containsKey(entry.getKey())) {
                continue;
            }
            BlockState current = parent.getBlockState(entry.getKey());
            // Every changed entry is checked before any is applied, so a conflict throws while the
            // parent is still untouched.
            if (!LayeredChunkGenerator.canMergeTrackedState(write.initial, current, write.state)) {
                throw new LayerMergeConflictException("Layer " + layer.stableKey() + " wrote " + write.state + " at "
                        + entry.getKey() + " over " + write.initial + ", but the target now holds " + current);
            }
            changed.add(new ChangedWrite(entry.getKey(), write, current));
        }
        for (ChangedWrite change : changed) {
            BlockPos worldPos = change.pos();
            PendingWrite write = change.write();
            // The parent is not written when it already holds the target state.
            if (change.current() != write.state) {
                parent.setBlock(worldPos, write.state, write.flags);
            }
            BlockEntity blockEntity = blockEntities.get(worldPos);
            if (blockEntity != null && write.state.hasBlockEntity()) {
                // Only block entities whose buffered state still has one are installed in the
                // parent's chunk.
                parent.getChunk(worldPos).setBlockEntity(blockEntity);
            }
        }
        // Clearing lets the view keep buffering after a mid-pass flush from structure placement.
        pending.clear();
        pendingSections.clear();
        blockEntities.clear();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Writes are flushed before post-processing marks, ticks and entities are handed to the
        // parent.
        flushWrites();
        for (ProtoChunk view : biomeViews.values()) {
            ShortList[] postProcessing = view.getPostProcessing();
            for (int index = 0; index < postProcessing.length; index++) {
                ShortList packed = postProcessing[index];
                for (int i = 0; packed != null && i < packed.size(); i++) {
                    // Each packed mark becomes a world position from its window section and the
                    // view's chunk, then is marked on the parent's chunk there.
                    BlockPos worldPos = LayeredChunkGenerator.translatedPostProcessingPosition(packed.getShort(i),
                            view.getSectionYFromSectionIndex(index), view.getPos(), layer);
                    parent.getChunk(worldPos).markPosForPostProcessing(worldPos);
                }
            }
        }
        blockTicks.drainTo(parent.getBlockTicks());
        fluidTicks.drainTo(parent.getFluidTicks());
        entities.forEach(parent::addFreshEntity);
        entities.clear();
    }

    /** A buffered write with the state the parent held when the flush checked it. */
    private record ChangedWrite(BlockPos pos, PendingWrite write, BlockState current) {
    }

    private BlockPos toWorld(BlockPos nativePos) {
        // Adds the shift: with a shift of 320, native Y 10 maps to world Y 330.
        return new BlockPos(nativePos.getX(), nativePos.getY() + layer.shift(), nativePos.getZ());
    }

    private static final class PendingWrite {
        /**
         * State the parent held at the position when this view first wrote it.
         */
        private final BlockState initial;
        /**
         * Latest buffered state and update flags, applied to the parent on flush.
         */
        private BlockState state;
        private int flags;

        private PendingWrite(BlockState initial, BlockState state, int flags) {
            this.initial = initial;
            this.state = state;
            this.flags = flags;
        }
    }

    private record ScanKey(int chunkX, int chunkZ, Heightmap.Types type) {
    }
}
