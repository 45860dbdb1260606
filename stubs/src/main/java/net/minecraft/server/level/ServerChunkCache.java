// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache implements AutoCloseable {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;
    private @Nullable NaturalSpawner.SpawnState lastSpawnState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path storageFolder, int viewDistance) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, generator, storageFolder, viewDistance);
        this.lightEngine = new ThreadedLevelLightEngine(level);
    }

    public ChunkGenerator getGenerator() {
        return chunkMap.generator();
    }

    public RandomState randomState() {
        return chunkMap.randomState();
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return chunkMap.generatorState();
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public @Nullable NaturalSpawner.SpawnState getLastSpawnState() {
        return lastSpawnState;
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunkMap.getLoaded(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    /** Loads or generates the column through FULL on the server thread; other threads wait for it. */
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean create) {
        return (LevelChunk) getChunk(chunkX, chunkZ, ChunkStatus.FULL, create);
    }

    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        if (!level.getServer().isSameThread()) {
            return level.getServer().submit(() -> getChunk(chunkX, chunkZ, status, create)).join();
        }
        // Without create, only a column already loaded as FULL is returned, whatever status is
        // asked for, where Minecraft also returns a column that has reached that lower status.
        LevelChunk loaded = getChunkNow(chunkX, chunkZ);
        if (loaded != null || !create) {
            return loaded;
        }
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        chunkMap.addTicket(pos.pack(), new Ticket(TicketType.UNKNOWN, ChunkLevel.byStatus(status)));
        return chunkMap.getChunkBlocking(pos.x(), pos.z(), status);
    }

    public void addTicket(Ticket ticket, ChunkPos pos) {
        chunkMap.addTicket(pos.pack(), ticket);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.addTicket(pos.pack(), new Ticket(type, ChunkLevel.FULL_CHUNK_LEVEL - radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.removeTicket(pos.pack(), type, ChunkLevel.FULL_CHUNK_LEVEL - radius);
    }

    /** Adds the ticket; the returned future completes on the server thread once every column in the radius is FULL. */
    public CompletableFuture<ChunkResult<java.util.List<ChunkAccess>>> addTicketAndLoadWithRadius(TicketType type,
            ChunkPos pos, int radius) {
        CompletableFuture<ChunkResult<java.util.List<ChunkAccess>>> loaded = new CompletableFuture<>();
        level.getServer().execute(() -> {
            addTicketWithRadius(type, pos, radius);
            try {
                java.util.List<ChunkAccess> chunks = new java.util.ArrayList<>();
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        chunks.add(chunkMap.getChunkBlocking(pos.x() + dx, pos.z() + dz, ChunkStatus.FULL));
                    }
                }
                loaded.complete(ChunkResult.of(chunks));
            } catch (Throwable failure) {
                loaded.complete(ChunkResult.error(failure.toString()));
            }
        });
        return loaded;
    }

    public boolean isPositionTicking(long chunkPos) {
        return chunkMap.getLoaded(chunkPos) != null && ChunkLevel.isBlockTicking(chunkMap.getLevel(chunkPos));
    }

    public void blockChanged(BlockPos pos) {
        chunkMap.blockChanged(pos);
    }

    /** The light engine changed a section's light: the column's holder notes it for its next broadcast. */
    public void onLightUpdate(LightLayer layer, SectionPos pos) {
        chunkMap.sectionLightChanged(layer, pos);
    }

    public void onSectionEmptinessChanged(int sectionX, int sectionY, int sectionZ, boolean empty) {
        lightEngine.updateSectionStatus(SectionPos.of(sectionX, sectionY, sectionZ), empty);
    }

    public void tick(BooleanSupplier haveTime, boolean tickChunks) {
        // tickChunks is ignored: unlike Minecraft, no random ticks or mob spawning run here, so
        // lastSpawnState is never set and getLastSpawnState always gives null.
        chunkMap.tick(haveTime);
    }

    public void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
    }

    @Override
    public void close() {
        chunkMap.close();
    }
}
