// Stand-in for Minecraft's net.minecraft.world.level.Level (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final int MAX_UPDATE_DEPTH = 512;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder;
    /**
     * This is fixed to false, so every Level here acts as a server level; Minecraft sets it from
     * its constructor, and client levels report true.
     */
    public final boolean isClientSide = false;
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
    private boolean tickingBlockEntities;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, WorldBorder worldBorder) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.worldBorder = worldBorder;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public static boolean isOutsideSpawnableHeight(int y) {
        return y < -20000000 || y >= 20000000;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public abstract RegistryAccess registryAccess();

    public abstract LevelChunk getChunk(int chunkX, int chunkZ);

    public abstract ThreadedLevelLightEngine getLightEngine();

    public abstract void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags);

    /**
     * This is always false here; Minecraft sets the debug flag per level.
     */
    public boolean isDebug() {
        return false;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && isInWorldBoundsHorizontal(pos);
    }

    public boolean isInValidBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && isInValidBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    private static boolean isInValidBoundsHorizontal(BlockPos pos) {
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        return Math.abs(chunkX) <= 1875000 && Math.abs(chunkZ) <= 1875000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!isInValidBounds(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (!isInValidBounds(pos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return getChunkAt(pos).getFluidState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /**
     * The recursionLeft argument is ignored, and no shape updates or comparator output updates
     * follow the change; Minecraft's setBlock runs them when the flags allow.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInValidBounds(pos) || isDebug()) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState oldState = chunk.setBlockState(pos, state, flags);
        if (oldState == null) {
            return false;
        }
        BlockState newState = getBlockState(pos);
        if (newState == state) {
            getLightEngine().checkBlock(pos);
            if (oldState != newState) {
                setBlocksDirty(pos, oldState, newState);
            }
            if ((flags & Block.UPDATE_CLIENTS) != 0) {
                sendBlockUpdated(pos, oldState, state, flags);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, oldState.getBlock());
            }
        }
        return true;
    }

    /**
     * The movedByPiston argument is ignored; Minecraft adds the moved-by-piston update flag when
     * it is true.
     */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /**
     * The chunk is fetched without a hasChunk check, so an unloaded chunk is requested; Minecraft
     * returns getMinY() for a chunk that is not loaded.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (x < -MAX_LEVEL_SIZE || z < -MAX_LEVEL_SIZE || x >= MAX_LEVEL_SIZE || z >= MAX_LEVEL_SIZE) {
            return getSeaLevel() + 1;
        }
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
                .getHeight(type, x & 15, z & 15) + 1;
    }

    /**
     * Sea level is fixed at 63 here; Minecraft takes it from the level's generator settings.
     */
    public int getSeaLevel() {
        return 63;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        (tickingBlockEntities ? pendingBlockEntityTickers : blockEntityTickers).add(ticker);
    }

    /**
     * Each ticker that has not been removed is ticked, with no check that its chunk is loaded and
     * ticking as Minecraft makes.
     */
    protected void tickBlockEntities() {
        tickingBlockEntities = true;
        blockEntityTickers.addAll(pendingBlockEntityTickers);
        pendingBlockEntityTickers.clear();
        for (var iterator = blockEntityTickers.iterator(); iterator.hasNext(); ) {
            TickingBlockEntity ticker = iterator.next();
            if (ticker.isRemoved()) {
                iterator.remove();
            } else {
                ticker.tick();
            }
        }
        tickingBlockEntities = false;
    }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /**
     * This body is empty, so neighbours get no update; Minecraft notifies the six adjacent blocks
     * here.
     */
    public void updateNeighborsAt(BlockPos pos, Block sourceBlock) {
    }

    /**
     * This body is empty, so comparators get no update; Minecraft updates the comparators next to
     * the position here.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /**
     * This does nothing here; Minecraft's Level closes its chunk source.
     */
    @Override
    public void close() {
    }
}
