// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (not served): plain tickets, generation, storage and player tracking.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import org.jetbrains.annotations.Nullable;

/**
 * Minecraft splits this work between a distance manager, ticket storage and worker futures. This
 * stub keeps tickets, chunk levels, generation, storage and player tracking in one class and does
 * all of it synchronously on the calling thread, so a generation request blocks until the column
 * and every neighbour it needs are built.
 */
public class ChunkMap implements AutoCloseable {
    private static final int STRUCTURE_REFERENCE_RADIUS = 8;
    private static final long TICK_LOAD_BUDGET_NANOS = 30_000_000L;
    private static final List<ChunkStatus> STEPS = List.of(ChunkStatus.STRUCTURE_STARTS, ChunkStatus.STRUCTURE_REFERENCES,
            ChunkStatus.BIOMES, ChunkStatus.NOISE, ChunkStatus.SURFACE, ChunkStatus.CARVERS, ChunkStatus.FEATURES,
            ChunkStatus.INITIALIZE_LIGHT, ChunkStatus.LIGHT, ChunkStatus.SPAWN);

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final PalettedContainerFactory containerFactory;
    private final ChunkStorage storage;
    private final Long2ObjectMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final Long2IntMap chunkLevels = new Long2IntOpenHashMap();
    private boolean ticketsDirty;
    private final Long2ObjectMap<LevelChunk> loaded = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectMap<ProtoChunk> protoChunks = new Long2ObjectOpenHashMap<>();
    private final LongSet toLoad = new LongLinkedOpenHashSet();
    private final Long2ObjectMap<ChunkHolder> holders = new Long2ObjectOpenHashMap<>();
    private final Set<ChunkHolder> holdersToBroadcast = new LinkedHashSet<>();
    private final Map<ServerPlayer, ChunkPos> playerCentres = new LinkedHashMap<>();
    private final Map<ServerPlayer, LongSet> playerChunks = new LinkedHashMap<>();
    private final int viewDistance;

    public ChunkMap(ServerLevel level, ChunkGenerator generator, Path storageFolder, int viewDistance) {
        this.level = level;
        this.generator = generator;
        this.viewDistance = viewDistance;
        this.chunkLevels.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
        long seed = level.getSeed();
        var noises = level.registryAccess().lookupOrThrow(Registries.NOISE);
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.randomState = RandomState.create(settings, noises, seed);
        this.generatorState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                randomState, seed);
        this.containerFactory = PalettedContainerFactory.create(level.registryAccess());
        this.storage = new ChunkStorage(storageFolder.resolve("region"), level, containerFactory);
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState generatorState() {
        return generatorState;
    }

    public ServerLevel level() {
        return level;
    }

    public @Nullable LevelChunk getLoaded(long pos) {
        return loaded.get(pos);
    }

    public Iterable<LevelChunk> getChunks() {
        return loaded.values();
    }

    // ---- tickets

    void addTicket(long pos, Ticket ticket) {
        List<Ticket> list = tickets.computeIfAbsent(pos, p -> new ArrayList<>());
        for (Ticket existing : list) {
            if (existing.getType() == ticket.getType() && existing.getTicketLevel() == ticket.getTicketLevel()) {
                existing.resetTicksLeft();
                return;
            }
        }
        list.add(ticket);
        ticketsDirty = true;
    }

    void removeTicket(long pos, TicketType type, int ticketLevel) {
        List<Ticket> list = tickets.get(pos);
        if (list != null && list.removeIf(t -> t.getType() == type && t.getTicketLevel() == ticketLevel)) {
            if (list.isEmpty()) {
                tickets.remove(pos);
            }
            ticketsDirty = true;
        }
    }

    int getLevel(long pos) {
        updateChunkLevels();
        return chunkLevels.get(pos);
    }

    /**
     * Levels are rebuilt from scratch whenever tickets change, where Minecraft propagates them
     * incrementally and out to MAX_LEVEL. Here each loading ticket covers only a square of radius
     * FULL_CHUNK_LEVEL minus its level, which is empty for levels above 33, and the level grows by
     * one per chessboard step, keeping the lowest per column. For example, a level 31 ticket at
     * (0,0) gives (2,1) level 33 and reaches no further, and columns outside every square read
     * MAX_LEVEL + 1.
     */
    private void updateChunkLevels() {
        if (!ticketsDirty) {
            return;
        }
        ticketsDirty = false;
        chunkLevels.clear();
        for (Long2ObjectMap.Entry<List<Ticket>> entry : tickets.long2ObjectEntrySet()) {
            int x = ChunkPos.getX(entry.getLongKey());
            int z = ChunkPos.getZ(entry.getLongKey());
            for (Ticket ticket : entry.getValue()) {
                if (!ticket.getType().doesLoad()) {
                    continue;
                }
                int radius = ChunkLevel.FULL_CHUNK_LEVEL - ticket.getTicketLevel();
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        long pos = ChunkPos.pack(x + dx, z + dz);
                        int levelHere = ticket.getTicketLevel() + Math.max(Math.abs(dx), Math.abs(dz));
                        if (levelHere < chunkLevels.get(pos)) {
                            chunkLevels.put(pos, levelHere);
                        }
                    }
                }
            }
        }
        for (long pos : chunkLevels.keySet()) {
            if (!loaded.containsKey(pos)) {
                toLoad.add(pos);
            }
        }
    }

    // ---- tick: ticket timeouts, budgeted loads, unloads, player tracking, block change broadcast

    void tick(BooleanSupplier haveTime) {
        for (var iterator = tickets.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            List<Ticket> list = iterator.next().getValue();
            for (Ticket ticket : list) {
                ticket.decreaseTicksLeft();
            }
            if (list.removeIf(Ticket::isTimedOut)) {
                ticketsDirty = true;
            }
            if (list.isEmpty()) {
                iterator.remove();
            }
        }
        for (ServerPlayer player : List.copyOf(playerCentres.keySet())) {
            move(player);
        }
        updateChunkLevels();
        // Loads run under a fixed 30 ms budget and each one generates synchronously, and columns
        // left when the budget runs out wait for the next tick, whereas Minecraft schedules loads
        // on worker threads.
        long deadline = System.nanoTime() + TICK_LOAD_BUDGET_NANOS;
        long[] pending = toLoad.toLongArray();
        toLoad.clear();
        for (int i = 0; i < pending.length; i++) {
            long pos = pending[i];
            if (System.nanoTime() >= deadline) {
                toLoad.add(pos);
            } else if (ChunkLevel.isFull(chunkLevels.get(pos)) && !loaded.containsKey(pos)) {
                getChunkBlocking(ChunkPos.getX(pos), ChunkPos.getZ(pos), ChunkStatus.FULL);
            }
        }
        for (var iterator = loaded.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (!ChunkLevel.isFull(chunkLevels.get(entry.getLongKey()))) {
                LevelChunk chunk = entry.getValue();
                storage.write(chunk);
                chunk.setLoaded(false);
                holdersToBroadcast.remove(holders.remove(entry.getLongKey()));
                iterator.remove();
                level.getLightEngine().forgetColumn(chunk.getPos());
            }
        }
        evictProtoChunks();
        for (ServerPlayer player : playerCentres.keySet()) {
            updateChunkTracking(player);
            player.connection.chunkSender.sendNextChunks(player);
        }
        broadcastChangedBlocks();
    }

    /** Drops partial columns that are cheap to redo (before BIOMES) or far from loaded ones (saved from CARVERS on). */
    private void evictProtoChunks() {
        protoChunks.long2ObjectEntrySet().removeIf(entry -> {
            ProtoChunk proto = entry.getValue();
            if (proto.getPersistedStatus().isBefore(ChunkStatus.BIOMES)) {
                return true;
            }
            int x = ChunkPos.getX(entry.getLongKey());
            int z = ChunkPos.getZ(entry.getLongKey());
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    long near = ChunkPos.pack(x + dx, z + dz);
                    if (loaded.containsKey(near) || ChunkLevel.isFull(chunkLevels.get(near))) {
                        return false;
                    }
                }
            }
            if (!proto.getPersistedStatus().isBefore(ChunkStatus.CARVERS)) {
                storage.write(proto);
            }
            return true;
        });
    }

    // ---- generation (server thread)

    /** Returns the column at the status, loading it from disk or running the generator's steps in order. */
    ChunkAccess getChunkBlocking(int x, int z, ChunkStatus status) {
        ChunkAccess chunk = access(x, z);
        if (!(chunk instanceof ProtoChunk proto)) {
            return chunk;
        }
        ChunkStatus target = status == ChunkStatus.FULL ? ChunkStatus.SPAWN : status;
        // INITIALIZE_LIGHT and LIGHT have no branch in runStep, so the stub only stamps those
        // statuses and computes no light, unlike Minecraft, which runs its light engine in those
        // steps.
        for (ChunkStatus step : STEPS) {
            if (proto.getPersistedStatus().isBefore(step) && !target.isBefore(step)) {
                runStep(proto, step);
                proto.setPersistedStatus(step);
            }
        }
        return status == ChunkStatus.FULL ? promote(proto) : proto;
    }

    private ChunkAccess access(int x, int z) {
        long pos = ChunkPos.pack(x, z);
        LevelChunk full = loaded.get(pos);
        if (full != null) {
            return full;
        }
        ProtoChunk proto = protoChunks.get(pos);
        if (proto != null) {
            return proto;
        }
        ChunkAccess stored = storage.read(new ChunkPos(x, z));
        if (stored instanceof LevelChunk chunk) {
            loaded.put(pos, chunk);
            chunk.setLoaded(true);
            chunk.registerAllBlockEntitiesAfterLevelLoad();
            onChunkLoaded(chunk);
            return chunk;
        }
        proto = stored instanceof ProtoChunk storedProto ? storedProto
                : new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, level, containerFactory, null);
        protoChunks.put(pos, proto);
        return proto;
    }

    private List<ChunkAccess> neighbourhood(ChunkPos centre, int radius, ChunkStatus status) {
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                chunks.add(dx == 0 && dz == 0 ? access(centre.x(), centre.z())
                        : getChunkBlocking(centre.x() + dx, centre.z() + dz, status));
            }
        }
        return chunks;
    }

    private WorldGenRegion region(ProtoChunk chunk, int radius, ChunkStatus neighbours, ChunkStatus step) {
        return new WorldGenRegion(level, neighbourhood(chunk.getPos(), radius, neighbours), step, radius);
    }

    /** One generation step; the neighbourhood each step reads is brought to the status it needs first. */
    private void runStep(ProtoChunk chunk, ChunkStatus step) {
        StructureManager structures = level.structureManager();
        if (step == ChunkStatus.STRUCTURE_STARTS) {
            if (level.getServer().getWorldGenSettings().options().generateStructures()) {
                generator.createStructures(level.registryAccess(), generatorState, structures, chunk,
                        level.getServer().getStructureManager(), level.dimension());
            }
        } else if (step == ChunkStatus.STRUCTURE_REFERENCES && !generatorState.possibleStructureSets().isEmpty()) {
            WorldGenRegion region = region(chunk, STRUCTURE_REFERENCE_RADIUS, ChunkStatus.STRUCTURE_STARTS, step);
            generator.createReferences(region, structures.forWorldGenRegion(region), chunk);
        } else if (step == ChunkStatus.BIOMES) {
            generator.createBiomes(randomState, Blender.empty(), structures, chunk).join();
        } else if (step == ChunkStatus.NOISE) {
            generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
        } else if (step == ChunkStatus.SURFACE) {
            WorldGenRegion region = region(chunk, 1, ChunkStatus.NOISE, step);
            generator.buildSurface(region, structures.forWorldGenRegion(region), randomState, chunk);
        } else if (step == ChunkStatus.CARVERS) {
            WorldGenRegion region = region(chunk, 1, ChunkStatus.NOISE, step);
            generator.applyCarvers(region, level.getSeed(), randomState, level.getBiomeManager().withDifferentSource(
                    (x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler())),
                    structures.forWorldGenRegion(region), chunk);
        } else if (step == ChunkStatus.FEATURES) {
            WorldGenRegion region = region(chunk, 1, ChunkStatus.CARVERS, step);
            generator.applyBiomeDecoration(region, chunk, structures.forWorldGenRegion(region));
            Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.MOTION_BLOCKING,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE));
        } else if (step == ChunkStatus.SPAWN) {
            generator.spawnOriginalMobs(region(chunk, 0, ChunkStatus.FEATURES, step));
        }
    }

    private LevelChunk promote(ProtoChunk chunk) {
        ChunkPos pos = chunk.getPos();
        neighbourhood(pos, 1, ChunkStatus.FEATURES);
        chunk.setPersistedStatus(ChunkStatus.FULL);
        LevelChunk full = new LevelChunk(level, chunk, null);
        protoChunks.remove(pos.pack());
        loaded.put(pos.pack(), full);
        full.setLoaded(true);
        full.runPostLoad();
        full.postProcessGeneration(level);
        onChunkLoaded(full);
        return full;
    }

    private void onChunkLoaded(LevelChunk chunk) {
        level.getLightEngine().forgetColumn(chunk.getPos());
        if (!ChunkLevel.isFull(getLevel(chunk.getPos().pack()))) {
            addTicket(chunk.getPos().pack(), new Ticket(TicketType.UNKNOWN, ChunkLevel.FULL_CHUNK_LEVEL));
            updateChunkLevels();
        }
    }

    // ---- saving

    void saveAllChunks(boolean flush) {
        for (LevelChunk chunk : loaded.values()) {
            storage.write(chunk);
        }
        for (ProtoChunk chunk : protoChunks.values()) {
            if (!chunk.getPersistedStatus().isBefore(ChunkStatus.CARVERS)) {
                storage.write(chunk);
            }
        }
    }

    @Override
    public void close() {
        saveAllChunks(true);
        loaded.clear();
        protoChunks.clear();
    }

    // ---- players

    public int getPlayerViewDistance(ServerPlayer player) {
        return Math.max(2, Math.min(player.requestedViewDistance(), viewDistance));
    }

    void addPlayer(ServerPlayer player) {
        ChunkPos centre = player.chunkPosition();
        playerCentres.put(player, centre);
        playerChunks.put(player, new LongOpenHashSet());
        addTicketWithRadius(centre, getPlayerViewDistance(player));
    }

    void removePlayer(ServerPlayer player) {
        ChunkPos centre = playerCentres.remove(player);
        if (centre != null) {
            removeTicket(centre.pack(), TicketType.PLAYER_LOADING,
                    ChunkLevel.FULL_CHUNK_LEVEL - getPlayerViewDistance(player));
        }
        LongSet seen = playerChunks.remove(player);
        if (seen != null) {
            for (long pos : seen) {
                player.connection.chunkSender.dropChunk(player, ChunkPos.unpack(pos));
            }
        }
    }

    /** Moves the player's loading ticket when it enters another column. */
    public void move(ServerPlayer player) {
        ChunkPos previous = playerCentres.get(player);
        ChunkPos now = player.chunkPosition();
        if (previous != null && !previous.equals(now)) {
            int radius = getPlayerViewDistance(player);
            removeTicket(previous.pack(), TicketType.PLAYER_LOADING, ChunkLevel.FULL_CHUNK_LEVEL - radius);
            addTicketWithRadius(now, radius);
            playerCentres.put(player, now);
        }
    }

    private void addTicketWithRadius(ChunkPos pos, int radius) {
        addTicket(pos.pack(), new Ticket(TicketType.PLAYER_LOADING, ChunkLevel.FULL_CHUNK_LEVEL - radius));
    }

    private void updateChunkTracking(ServerPlayer player) {
        ChunkPos centre = playerCentres.get(player);
        LongSet seen = playerChunks.get(player);
        int radius = getPlayerViewDistance(player);
        for (var iterator = seen.iterator(); iterator.hasNext(); ) {
            long pos = iterator.nextLong();
            if (!loaded.containsKey(pos) || !isChunkInRange(centre, pos, radius)) {
                iterator.remove();
                player.connection.chunkSender.dropChunk(player, ChunkPos.unpack(pos));
            }
        }
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                long pos = ChunkPos.pack(centre.x() + dx, centre.z() + dz);
                LevelChunk chunk = loaded.get(pos);
                if (chunk != null && seen.add(pos)) {
                    player.connection.chunkSender.markChunkPendingToSend(chunk);
                }
            }
        }
    }

    private static boolean isChunkInRange(ChunkPos centre, long pos, int radius) {
        return Math.max(Math.abs(ChunkPos.getX(pos) - centre.x()), Math.abs(ChunkPos.getZ(pos) - centre.z())) <= radius;
    }

    /**
     * The onlyOnWatchDistanceEdge flag is ignored and every player tracking the column is
     * returned, whereas Minecraft keeps only players at the edge of their view when it is true.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> players = new ArrayList<>();
        long packed = pos.pack();
        playerChunks.forEach((player, seen) -> {
            if (seen.contains(packed)) {
                players.add(player);
            }
        });
        return players;
    }

    void blockChanged(BlockPos pos) {
        ChunkHolder holder = holder(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (holder != null && holder.blockChanged(pos)) {
            holdersToBroadcast.add(holder);
        }
    }

    void sectionLightChanged(LightLayer layer, SectionPos pos) {
        ChunkHolder holder = holder(ChunkPos.pack(pos.x(), pos.z()));
        if (holder != null && holder.sectionLightChanged(layer, pos.y())) {
            holdersToBroadcast.add(holder);
        }
    }

    private @Nullable ChunkHolder holder(long chunk) {
        return loaded.containsKey(chunk) ? holders.computeIfAbsent(chunk, key -> new ChunkHolder(ChunkPos.unpack(key), level, this)) : null;
    }

    private void broadcastChangedBlocks() {
        for (ChunkHolder holder : holdersToBroadcast) {
            LevelChunk chunk = loaded.get(holder.getPos().pack());
            if (chunk != null) {
                // Each holder here sends one block-update packet per changed cell to every
                // tracking player and sends no light updates, whereas Minecraft batches several
                // changes in a section into one packet and also sends changed light.
                holder.broadcastChanges(chunk);
            }
        }
        holdersToBroadcast.clear();
    }
}
