/*
 * Acts as a world-coordinate WorldGenLevel for decorating one target column's cube window. A
 * column becomes a ProtoChunk only on first use, and its sections are copies of the terrain source
 * over the window rows. Block reads use those copies when the column exists and the Y is a window
 * row; other reads go straight to the terrain source. Outside cube bounds every read gives void
 * air. Writes reach only the 5 by 5 columns around the target. A write above or below the window
 * is recorded, not applied. Block entities, ticks and entities are buffered for the caller to
 * collect afterwards.
 */
package dev.mc3.worldgen;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * A world-coordinate level for decorating a cube window of one target column in isolation. Reads
 * come from the terrain source (or from this region's copies once a column is written); columns are
 * copied over the window rows on first use. Writes land within {@link #WRITE_RADIUS} columns of the
 * target; writes outside the window rows are swallowed and recorded. Ticks are created at game time 0.
 * Not thread-safe.
 */
public final class CubeWorldGenRegion implements WorldGenLevel {
    /**
     * Sections are indexed by cube row. chunk() copies each one, and setBlock only changes those
     * copies.
     */
    @FunctionalInterface
    public interface TerrainSource {
        /** The pristine section of a column; never null. */
        LevelChunkSection section(int chunkX, int chunkZ, int sectionY);
    }

    /** A write that fell outside the decoration window and was dropped. */
    public record SwallowedWrite(BlockPos pos, BlockState state) {
    }

    /** Origins are the 3x3 columns around the target, and each origin's features write into its own 3x3. */
    private static final int WRITE_RADIUS = 2;

    /**
     * Target column; the write reach and the collection accessors are all centred on it.
     */
    private final ChunkPos column;
    private final int windowMinCubeY;
    private final LevelHeightAccessor window;
    private final TerrainSource terrain;
    private final long worldSeed;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory containerFactory;
    private final int seaLevel;
    private final WorldgenRandom random;
    private final @Nullable ServerLevel level;
    /**
     * Materialized columns keyed by packed ChunkPos, filled lazily by chunk().
     */
    private final Map<Long, ProtoChunk> chunks = new HashMap<>();
    /**
     * Identity mapping: the region already works in world coordinates, so ticks keep the positions
     * they were scheduled with.
     */
    private final TickBuffer<Block> blockTicks = new TickBuffer<>(UnaryOperator.identity());
    private final TickBuffer<Fluid> fluidTicks = new TickBuffer<>(UnaryOperator.identity());
    private final List<Entity> entities = new ArrayList<>();
    private final List<SwallowedWrite> swallowedWrites = new ArrayList<>();
    /**
     * Incremented once per section copied in chunk().
     */
    private long sectionCopies;
    private long subTickCount;

    public CubeWorldGenRegion(ChunkPos column, int minCubeY, int maxCubeY, int windowMinCubeY, int windowMaxCubeY,
                              TerrainSource terrain, long worldSeed, RegistryAccess registryAccess,
                              PalettedContainerFactory containerFactory, int seaLevel, WorldgenRandom random,
                              @Nullable ServerLevel level) {
        // The window must cover the target span, and that span must not be empty. Target 0..1 with
        // window -1..2 passes; window 1..2 fails, because 1 > 0.
        if (windowMinCubeY > minCubeY || windowMaxCubeY < maxCubeY || minCubeY > maxCubeY) {
            throw new IllegalArgumentException("Window [" + windowMinCubeY + ", " + windowMaxCubeY
                    + "] does not cover the target span [" + minCubeY + ", " + maxCubeY + "]");
        }
        this.column = column;
        this.windowMinCubeY = windowMinCubeY;
        // Block window from cube rows: cubes -1..2 give min Y -16 and height 4 * 16 = 64.
        this.window = LevelHeightAccessor.create(windowMinCubeY << 4, (windowMaxCubeY - windowMinCubeY + 1) << 4);
        this.terrain = terrain;
        this.worldSeed = worldSeed;
        this.registryAccess = registryAccess;
        this.containerFactory = containerFactory;
        this.seaLevel = seaLevel;
        this.random = random;
        this.level = level;
    }

    public void recordOutOfWindowWrite(BlockPos pos, BlockState state) {
        swallowedWrites.add(new SwallowedWrite(pos.immutable(), state));
    }

    public void reseedRandom(long seed) {
        random.setSeed(seed);
    }

    /** The target column's section at a window row. */
    public LevelChunkSection section(int cubeY) {
        // cubeY must be a window row, because the index is relative to the window bottom. Calling
        // this materializes the target column if it is absent.
        return chunk(column.x(), column.z()).getSection(window.getSectionIndexFromSectionY(cubeY));
    }

    public short @Nullable [] postProcessing(int cubeY) {
        ShortList packed = chunk(column.x(), column.z()).getPostProcessing()[window.getSectionIndexFromSectionY(cubeY)];
        // Null stands for both a missing and an empty list, so callers only ever get non-empty
        // arrays.
        return packed == null || packed.isEmpty() ? null : packed.toShortArray();
    }

    public Map<BlockPos, BlockEntity> placedBlockEntities() {
        return chunk(column.x(), column.z()).getBlockEntities();
    }

    public Map<BlockPos, CompoundTag> placedBlockEntityNbts() {
        return chunk(column.x(), column.z()).getBlockEntityNbts();
    }

    public Collection<ScheduledTick<Block>> scheduledBlockTicks() {
        return blockTicks.ticks;
    }

    public Collection<ScheduledTick<Fluid>> scheduledFluidTicks() {
        return fluidTicks.ticks;
    }

    public Collection<Entity> freshEntities() {
        return entities;
    }

    public List<SwallowedWrite> swallowedWrites() {
        // A snapshot copy, so later swallowed writes do not change a list already handed out.
        return List.copyOf(swallowedWrites);
    }

    /** Number of terrain sections copied into this region. */
    public long sectionCopies() {
        return sectionCopies;
    }

    private ProtoChunk chunk(int chunkX, int chunkZ) {
        // Doesn't check hasChunk, so getChunk and getBlockEntity can materialize columns outside
        // the write reach. A first touch copies every window row, for example 4 sections for a
        // 4-row window.
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> {
            LevelChunkSection[] sections = new LevelChunkSection[window.getSectionsCount()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = terrain.section(chunkX, chunkZ, windowMinCubeY + i).copy();
                sectionCopies++;
            }
            return new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY, sections,
                    new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
                    window, containerFactory, null);
        });
    }

    private boolean withinReach(BlockPos pos) {
        // Reach is the 5 by 5 square from hasChunk. It depends only on X and Z, so Y is checked
        // separately.
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public int getMinY() {
        return window.getMinY();
    }

    @Override
    public int getHeight() {
        return window.getHeight();
    }

    @Override
    public long getSeed() {
        return worldSeed;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public long getGameTime() {
        return 0L;
    }

    @Override
    public long nextSubTickCount() {
        // Post-increment: the first call returns 0, and each later call returns one more than the
        // last.
        return subTickCount++;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Chebyshev distance of at most 2 from the target. With target (0,0), (2,-2) is in reach
        // and (3,0) is not. The result does not depend on whether a column has been materialized.
        return Math.abs(chunkX - column.x()) <= WRITE_RADIUS && Math.abs(chunkZ - column.z()) <= WRITE_RADIUS;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        // Status and require are ignored; the region's own copy is always returned, created if
        // needed.
        return chunk(chunkX, chunkZ);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (!CubePos.isInBounds(x >> 4, y >> 4, z >> 4)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        // Reads never create copies. A column that is only read costs no section copy and shows
        // pristine terrain until it is first written.
        ProtoChunk chunk = window.isOutsideBuildHeight(y) ? null : chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        LevelChunkSection section = chunk != null
                ? chunk.getSection(window.getSectionIndex(y)) : terrain.section(x >> 4, z >> 4, y >> 4);
        // Masking with 15 gives the in-section offset, including for negative coordinates, such as
        // x = -1 giving 15.
        return section.getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** As vanilla's region: a block entity is created on first access from the placed block. */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // Outside the window rows there is no section copy to hold a block entity.
        if (window.isOutsideBuildHeight(pos.getY())) {
            return null;
        }
        ProtoChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        CompoundTag tag = chunk.getBlockEntityNbt(pos);
        BlockState state = chunk.getBlockState(pos);
        // Returns what exists: either an entity is already there, or there is no pending tag, or
        // the block there no longer has a block entity.
        if (blockEntity != null || tag == null || !state.hasBlockEntity()) {
            return blockEntity;
        }
        // A DUMMY tag comes from setBlock and means "build a fresh entity from the block". Any
        // other tag is saved data and is loaded as it is.
        if ("DUMMY".equals(tag.getStringOr("id", ""))) {
            blockEntity = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos.immutable(), state) : null;
        } else {
            blockEntity = BlockEntity.loadStatic(pos.immutable(), state, tag, registryAccess);
        }
        if (blockEntity != null) {
            // Stored so later calls return this same instance instead of creating a new one.
            chunk.setBlockEntity(blockEntity);
        }
        return blockEntity;
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        // Both reach and window rows must hold. setBlock tells the two failures apart, because
        // only the out-of-window case is recorded.
        return withinReach(pos) && !window.isOutsideBuildHeight(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Writes beyond reach are refused without being recorded; only in-reach writes above or
        // below the window are recorded.
        if (!withinReach(pos)) {
            return false;
        }
        if (window.isOutsideBuildHeight(pos.getY())) {
            recordOutOfWindowWrite(pos, state);
            return false;
        }
        ProtoChunk chunk = chunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState previous = chunk.setBlockState(pos, state, flags);
        // Replacing a block that had a block entity with a different state drops the old entity,
        // so a stale one does not survive.
        if (previous != null && previous != state && previous.hasBlockEntity()) {
            chunk.removeBlockEntity(pos);
        }
        // Leaves a placeholder tag instead of an entity; getBlockEntity turns it into a real
        // entity on first access.
        if (state.hasBlockEntity() && chunk.getBlockEntity(pos) == null) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            tag.putString("id", "DUMMY");
            chunk.setBlockEntityNbt(tag);
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Entities are kept here, not spawned, for freshEntities to hand over.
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
     * While a structure is placed for a layer of this region, the layer's surface; otherwise the
     * highest matching block within the window rows.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LayerWorldGenLevel layer = LayerStructurePlacementContext.current();
        // Only when the current placement context is a view of this region does the layer's own
        // surface answer.
        if (layer != null && layer.isViewOf(this)) {
            // Adding the shift turns the layer's generator Y into world Y.
            return layer.getHeight(type, x, z) + layer.layer().shift();
        }
        Predicate<BlockState> matches = type.isOpaque();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans down from the top window row and returns the Y just above the first match. With an
        // opaque block at 40 and air above it, the result is 41. With no match the result is the
        // window bottom.
        for (int y = window.getMaxY(); y >= window.getMinY(); y--) {
            if (matches.test(getBlockState(cursor.set(x, y, z)))) {
                return y + 1;
            }
        }
        return window.getMinY();
    }

    /** Collects scheduled ticks, moved to target coordinates and without duplicates. */
    static final class TickBuffer<T> implements LevelTickAccess<T> {
        private final UnaryOperator<BlockPos> toTarget;
        private final List<ScheduledTick<T>> ticks = new ArrayList<>();

        TickBuffer(UnaryOperator<BlockPos> toTarget) {
            this.toTarget = toTarget;
        }

        @Override
        public void schedule(ScheduledTick<T> tick) {
            // Positions are mapped before both storing and lookup, so duplicates are detected in
            // target coordinates.
            BlockPos pos = toTarget.apply(tick.pos());
            // Duplicates are matched on type and position only, so the first scheduled tick wins
            // and its trigger time and priority are kept.
            if (!contains(pos, tick.type())) {
                ticks.add(new ScheduledTick<>(tick.type(), pos, tick.triggerTick(), tick.priority(), tick.subTickOrder()));
            }
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            return contains(toTarget.apply(pos), type);
        }

        @Override
        public int count() {
            return ticks.size();
        }

        private boolean contains(BlockPos pos, T type) {
            // A linear scan, so scheduling n ticks costs O(n²) comparisons.
            for (ScheduledTick<T> tick : ticks) {
                if (tick.type() == type && tick.pos().equals(pos)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each buffered tick is moved into the target, and the buffer is then emptied, so a second
         * drain moves nothing.
         */
        void drainTo(LevelTickAccess<T> target) {
            ticks.forEach(target::schedule);
            ticks.clear();
        }
    }
}
