// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion (not served): plain, only what mc3 calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickAccess;
import org.jspecify.annotations.Nullable;

/**
 * A square of chunks (side 2r+1, row-major by z then x, the generating chunk in the middle) seen as one level;
 * writes are allowed within {@code writeRadiusCutoff} chunks of the center.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final List<ChunkAccess> cache;
    private final ChunkAccess center;
    private final int size;
    private final ChunkPos firstPos;
    private final ChunkStatus generatingStatus;
    private final int writeRadiusCutoff;
    private final long seed;
    private final RandomSource random;
    private final BiomeManager biomeManager;
    private final LevelTickAccess<Block> blockTicks = new RegionTicks<>(ChunkAccess::getBlockTicks);
    private final LevelTickAccess<Fluid> fluidTicks = new RegionTicks<>(ChunkAccess::getFluidTicks);

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus generatingStatus, int writeRadiusCutoff) {
        this.size = (int) Math.sqrt(cache.size());
        if (size * size != cache.size()) {
            throw new IllegalStateException("Cache size is not a square: " + cache.size());
        }
        this.level = level;
        this.cache = List.copyOf(cache);
        this.center = cache.get(cache.size() / 2);
        this.firstPos = cache.getFirst().getPos();
        this.generatingStatus = generatingStatus;
        this.writeRadiusCutoff = writeRadiusCutoff;
        this.seed = level.getSeed();
        // Minecraft seeds the region's random from the level's random state at the center chunk.
        // This stub uses a legacy random seeded with the world seed XOR the packed center
        // position, so the draws differ.
        this.random = new LegacyRandomSource(seed ^ center.getPos().pack());
        this.biomeManager = new BiomeManager((x, y, z) -> getChunk(QuartPos.toSection(x), QuartPos.toSection(z)).getNoiseBiome(x, y, z),
                BiomeManager.obfuscateSeed(seed));
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeManager.getBiome(pos);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        if (hasChunk(chunkX, chunkZ)) {
            return cache.get(chunkX - firstPos.x() + (chunkZ - firstPos.z()) * size);
        }
        if (require) {
            throw new IllegalStateException("Requested chunk " + chunkX + ", " + chunkZ + " outside the region of "
                    + center.getPos() + " while generating " + generatingStatus);
        }
        return null;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkX >= firstPos.x() && chunkX < firstPos.x() + size && chunkZ >= firstPos.z() && chunkZ < firstPos.z() + size;
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        ChunkPos centerPos = center.getPos();
        return Math.abs(centerPos.x() - SectionPos.blockToSectionCoord(pos.getX())) <= writeRadiusCutoff
                && Math.abs(centerPos.z() - SectionPos.blockToSectionCoord(pos.getZ())) <= writeRadiusCutoff
                && !isOutsideBuildHeight(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getChunk(pos).getFluidState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // Minecraft's region creates a missing block entity when the block state calls for one;
        // this stub only returns what the chunk already holds.
        return getChunk(pos).getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!ensureCanWrite(pos)) {
            return false;
        }
        // Minecraft's region also replaces block entities and marks shape and fluid
        // post-processing here. This stub only writes the state into the chunk.
        getChunk(pos).setBlockState(pos, state, flags);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        getChunk(entity.blockPosition()).addEntity(entity);
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)).getHeight(type, x & 15, z & 15) + 1;
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public long getGameTime() {
        return level.getGameTime();
    }

    @Override
    public long nextSubTickCount() {
        return level.nextSubTickCount();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    /** Routes ticks to the chunk holding their position. */
    private final class RegionTicks<T> implements LevelTickAccess<T> {
        private final Function<ChunkAccess, TickAccess<T>> container;

        private RegionTicks(Function<ChunkAccess, TickAccess<T>> container) {
            this.container = container;
        }

        @Override
        public void schedule(ScheduledTick<T> tick) {
            container.apply(getChunk(tick.pos())).schedule(tick);
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            return container.apply(getChunk(pos)).hasScheduledTick(pos, type);
        }

        @Override
        public int count() {
            return cache.stream().mapToInt(chunk -> container.apply(chunk).count()).sum();
        }
    }
}
