// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickContainerAccess;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final BiomeManager biomeManager;
    private final LevelTickAccess<Block> blockTicks = new ChunkTicks<>(true);
    private final LevelTickAccess<Fluid> fluidTicks = new ChunkTicks<>(false);
    private long subTickCount;

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension,
            DimensionType dimensionType, ChunkGenerator generator, int viewDistance) {
        super(dimension, dimensionType, levelData.getWorldBorder());
        this.server = server;
        this.levelData = levelData;
        Path storageFolder = DimensionType.getStorageFolder(dimension,
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        this.chunkSource = new ServerChunkCache(this, generator, storageFolder, viewDistance);
        this.structureManager = new StructureManager(this, server.getWorldGenSettings().options(),
                null);
        this.biomeManager = new BiomeManager((quartX, quartY, quartZ) ->
                getChunk(quartX >> 2, quartZ >> 2).getNoiseBiome(quartX, quartY, quartZ), BiomeManager.obfuscateSeed(getSeed()));
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long nextSubTickCount() {
        return subTickCount++;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // Unlike Minecraft, which returns null when asked off the server thread, this loads the
        // column, waiting on the server thread if needed.
        return isInValidBounds(pos) ? getChunkAt(pos).getBlockEntity(pos) : null;
    }

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        return chunkSource.getChunk(chunkX, chunkZ, status, require);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public ServerLevel getLevel() {
        return this;
    }

    public long getSeed() {
        return server.getWorldGenSettings().options().seed();
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ, true);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only notifies the chunk map; Minecraft also updates the paths of mobs that are
        // navigating.
        chunkSource.blockChanged(pos);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    /**
     * Always reports success and never checks for a duplicate entity, where Minecraft returns
     * false when the entity cannot be added.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addNewPlayer(player);
        } else {
            entities.add(entity);
        }
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        chunkSource.chunkMap.addPlayer(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        chunkSource.chunkMap.removePlayer(player);
        players.remove(player);
    }

    /**
     * Unlike Minecraft, no scheduled ticks, entity ticks, weather or day time run here, only game
     * time, the chunk map and block entities.
     */
    public void tick(BooleanSupplier haveTime) {
        ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(this);
        levelData.setGameTime(levelData.getGameTime() + 1L);
        chunkSource.tick(haveTime, true);
        tickBlockEntities();
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(this);
    }

    /**
     * Only columns are written; Minecraft also saves entities and the level's data here.
     */
    public void save(boolean flush, boolean skipSave) {
        if (!skipSave) {
            chunkSource.save(flush);
        }
    }

    @Override
    public void close() {
        chunkSource.close();
    }

    /** Scheduled ticks go to the column holding the position (the stand-in does not run them). */
    private final class ChunkTicks<T> implements LevelTickAccess<T> {
        private final boolean blocks;

        private ChunkTicks(boolean blocks) {
            this.blocks = blocks;
        }

        @SuppressWarnings("unchecked")
        private TickContainerAccess<T> container(BlockPos pos) {
            LevelChunk chunk = getChunkAt(pos);
            return (TickContainerAccess<T>) (blocks ? chunk.getBlockTicks() : chunk.getFluidTicks());
        }

        @Override
        public void schedule(ScheduledTick<T> tick) {
            container(tick.pos()).schedule(tick);
        }

        @Override
        public boolean hasScheduledTick(BlockPos pos, T type) {
            return container(pos).hasScheduledTick(pos, type);
        }

        @Override
        public int count() {
            int count = 0;
            for (LevelChunk chunk : chunkSource.chunkMap.getChunks()) {
                count += blocks ? chunk.getBlockTicks().count() : chunk.getFluidTicks().count();
            }
            return count;
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
