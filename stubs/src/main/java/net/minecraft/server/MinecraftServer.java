// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not served): a plain dedicated server with one overworld and a console.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Path worldDir;
    private final Properties properties;
    private final String requestedLevelType;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final StringBuilder consoleOutput = new StringBuilder();
    private RegistryAccess.Frozen registries;
    private PrimaryLevelData worldData;
    private WorldGenSettings worldGenSettings;
    private PlayerList playerList;
    private Commands commands;
    private Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;
    private boolean capturing;

    protected MinecraftServer(Path runDir, Properties properties, String requestedLevelType) {
        super("Server");
        this.worldDir = runDir.resolve(properties.getProperty("level-name", "world")).toAbsolutePath().normalize();
        this.properties = properties;
        this.requestedLevelType = requestedLevelType;
    }

    /** Reads server.properties, applies {@code --level-type X}, starts the server thread and waits until it runs. */
    public static MinecraftServer spin(Path runDir, String[] args) {
        Properties properties = new Properties();
        Path propertiesFile = runDir.resolve("server.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            } catch (IOException failure) {
                throw new IllegalStateException("Failed to read " + propertiesFile, failure);
            }
        }
        String levelType = properties.getProperty("level-type", "minecraft:normal");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--level-type")) {
                levelType = args[i + 1];
            }
        }
        MinecraftServer server = new MinecraftServer(runDir, properties, levelType);
        server.serverThread = new Thread(server::runServer, "Server thread");
        server.serverThread.start();
        server.started.join();
        return server;
    }

    @Override
    protected Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }

    @Override
    protected boolean shouldRun(Runnable task) {
        return true;
    }

    @Override
    protected Thread getRunningThread() {
        return serverThread;
    }

    @Override
    protected boolean isRejectingTasks() {
        return stopped;
    }

    @Override
    protected boolean scheduleExecutables() {
        return super.scheduleExecutables() && !stopped;
    }

    // ---- startup

    private void runServer() {
        try {
            initServer();
            started.complete(null);
            long nextTick = System.nanoTime();
            while (running) {
                long now = System.nanoTime();
                if (now - nextTick > 2_000_000_000L) {
                    LOGGER.warn("Can't keep up! Skipping {} ticks", (now - nextTick) / TICK_NANOS);
                    nextTick = now;
                }
                nextTick += TICK_NANOS;
                long deadline = nextTick;
                tickServer(() -> System.nanoTime() < deadline);
                while (running && System.nanoTime() < deadline) {
                    if (!pollTask()) {
                        LockSupport.parkNanos(Math.min(1_000_000L, deadline - System.nanoTime()));
                    }
                }
            }
        } catch (Throwable failure) {
            LOGGER.error("Encountered an unexpected exception", failure);
            started.completeExceptionally(failure);
        } finally {
            try {
                stopServer();
            } catch (Throwable failure) {
                LOGGER.error("Exception stopping the server", failure);
            }
            stopped = true;
        }
    }

    private void initServer() throws IOException {
        List<Registry<?>> all = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        all.addAll(WorldgenData.registries());
        registries = new RegistryAccess.ImmutableRegistryAccess(all);
        Path levelDat = worldDir.resolve(LevelResource.LEVEL_DATA_FILE.getId());
        worldData = PrimaryLevelData.read(levelDat).orElseGet(() -> new PrimaryLevelData(
                worldDir.getFileName().toString(), parseSeed(properties.getProperty("level-seed", "")), requestedLevelType));
        worldGenSettings = new WorldGenSettings(new WorldOptions(worldData.seed(),
                Boolean.parseBoolean(properties.getProperty("generate-structures", "true")), false));
        int viewDistance = Integer.parseInt(properties.getProperty("view-distance", "10").trim());
        playerList = new PlayerList(this, viewDistance);
        commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {
        });
        LOGGER.info("Preparing level \"{}\" (level type {})", worldDir, worldData.levelType());
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        JsonObject stem = readPresetOverworld(worldData.levelType());
        ChunkGenerator generator = stem == null ? plainOverworldGenerator()
                : ChunkGenerator.CODEC.parse(JsonOps.INSTANCE, stem.get("generator"))
                        .getOrThrow(error -> new IllegalStateException("Bad overworld generator: " + error));
        DimensionType type = stem == null || !stem.has("type") || stem.get("type").isJsonPrimitive() ? DimensionType.OVERWORLD
                : DimensionType.DIRECT_CODEC.parse(JsonOps.INSTANCE, stem.get("type"))
                        .getOrThrow(error -> new IllegalStateException("Bad overworld type: " + error));
        ServerLevel overworld = new ServerLevel(this, worldData, Level.OVERWORLD, type, generator, viewDistance);
        levels.put(Level.OVERWORLD, overworld);
        ServerWorldEvents.LOAD.invoker().onWorldLoad(this, overworld);
        if (!worldData.isInitialized()) {
            setInitialSpawn(overworld, worldData, false, false, new LevelLoadListener() {
            });
            worldData.setInitialized(true);
            worldData.write(levelDat);
        }
        LOGGER.info("Done! Spawn at {}", worldData.getRespawnData().pos());
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    private static long parseSeed(String seed) {
        if (seed.isBlank()) {
            return ThreadLocalRandom.current().nextLong();
        }
        try {
            return Long.parseLong(seed.trim());
        } catch (NumberFormatException notNumeric) {
            return seed.trim().hashCode();
        }
    }

    /** The overworld stem (type and generator) of the world preset named by the level type; null for the plain overworld. */
    private static @Nullable JsonObject readPresetOverworld(String levelType) throws IOException {
        Identifier preset = Identifier.parse(levelType.isBlank() || levelType.equalsIgnoreCase("default")
                ? "minecraft:normal" : levelType.toLowerCase(java.util.Locale.ROOT));
        String resource = "data/" + preset.getNamespace() + "/worldgen/world_preset/" + preset.getPath() + ".json";
        InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            if (!preset.equals(Identifier.withDefaultNamespace("normal"))) {
                throw new IllegalStateException("Unknown level type " + levelType + ": no " + resource);
            }
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("dimensions")
                    .getAsJsonObject("minecraft:overworld");
        }
    }

    private ChunkGenerator plainOverworldGenerator() {
        return new NoiseBasedChunkGenerator(
                new FixedBiomeSource(registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)),
                registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD));
    }

    /** Vanilla's initial spawn search: a spiral of candidate chunks around the origin, 11 by 11. */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest,
            boolean debug, LevelLoadListener loadListener) {
        // generateBonusChest is never read in this stub, whereas Minecraft's setInitialSpawn
        // places a bonus chest near the spawn when it is true.
        if (debug) {
            levelData.setSpawn(LevelData.RespawnData.of(level.dimension(), BlockPos.ZERO.above(80), 0.0F, 0.0F));
            return;
        }
        ServerChunkCache chunkSource = level.getChunkSource();
        // The spiral search is centred on chunk 0,0 here, whereas Minecraft centres it on the
        // chunk of the position its climate sampler's findSpawnPosition returns.
        ChunkPos spawnChunk = new ChunkPos(0, 0);
        loadListener.start(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN, 0);
        loadListener.updateFocus(level.dimension(), spawnChunk);
        int spawnHeight = chunkSource.getGenerator().getSpawnHeight(level);
        if (spawnHeight < level.getMinY()) {
            spawnHeight = level.getHeight(Heightmap.Types.WORLD_SURFACE, spawnChunk.getMinBlockX() + 8,
                    spawnChunk.getMinBlockZ() + 8);
        }
        levelData.setSpawn(LevelData.RespawnData.of(level.dimension(),
                spawnChunk.getWorldPosition().offset(8, spawnHeight, 8), 0.0F, 0.0F));
        int x = 0;
        int z = 0;
        int stepX = 0;
        int stepZ = -1;
        for (int i = 0; i < 121; i++) {
            if (x >= -5 && x <= 5 && z >= -5 && z <= 5) {
                BlockPos found = PlayerSpawnFinder.getSpawnPosInChunk(level,
                        new ChunkPos(spawnChunk.x() + x, spawnChunk.z() + z));
                if (found != null) {
                    levelData.setSpawn(LevelData.RespawnData.of(level.dimension(), found, 0.0F, 0.0F));
                    break;
                }
            }
            if (x == z || x < 0 && x == -z || x > 0 && x == 1 - z) {
                int turn = stepX;
                stepX = -stepZ;
                stepZ = turn;
            }
            x += stepX;
            z += stepZ;
        }
        loadListener.finish(LevelLoadListener.Stage.PREPARE_GLOBAL_SPAWN);
    }

    // ---- ticking

    private void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : getAllLevels()) {
            level.tick(haveTime);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (tickCount % AUTOSAVE_INTERVAL == 0) {
            saveAllChunks(true, false, false);
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    // ---- saving and stopping

    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) {
            if (!suppressLogs) {
                LOGGER.info("Saving chunks for level '{}'", level.dimension().identifier());
            }
            // force is not used in this stub, whereas Minecraft's saveAllChunks passes it on so
            // that a level with saving turned off is still saved when forced.
            level.save(flush, false);
        }
        try {
            worldData.write(worldDir.resolve(LevelResource.LEVEL_DATA_FILE.getId()));
        } catch (IOException failure) {
            LOGGER.error("Failed to save level.dat", failure);
            return false;
        }
        return true;
    }

    /** Asks the tick loop to stop; with {@code waitForServer} returns once the world is saved and closed. */
    public void halt(boolean waitForServer) {
        running = false;
        LockSupport.unpark(serverThread);
        if (waitForServer && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopServer() {
        if (worldData == null) {
            return;
        }
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        if (playerList != null) {
            playerList.removeAll();
        }
        LOGGER.info("Saving worlds");
        saveAllChunks(false, true, false);
        for (ServerLevel level : getAllLevels()) {
            ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, level);
            level.close();
        }
        runAllTasks();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean isRunning() {
        return running && !stopped;
    }

    // ---- accessors

    public boolean isDedicatedServer() {
        return true;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public LevelData.RespawnData getRespawnData() {
        return worldData.getRespawnData();
    }

    // ---- console

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        // Text sent on the server thread while a console line runs is collected as that line's
        // result, whereas Minecraft's MinecraftServer only logs the message.
        if (capturing && isSameThread()) {
            consoleOutput.append(text).append('\n');
        } else {
            LOGGER.info("{}", text);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = getRespawnData().pos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), overworld(),
                Commands.LEVEL_OWNERS, "Server", this, null);
    }

    /**
     * Runs one console line and returns what it printed. Besides the registered commands:
     * {@code join <name> [x y z]}, {@code tp <name> <x> <y> <z>}, {@code leave <name>}, {@code as <name> <command>},
     * {@code received <name>}, {@code setblock <x> <y> <z> <block>}, {@code getblock <x> <y> <z>}, {@code tick <n>},
     * {@code save-all}, {@code stop}.
     */
    public String runConsoleLine(String line) {
        String trimmed = line.trim();
        if (trimmed.equals("stop")) {
            halt(true);
            return "Stopped the server\n";
        }
        if (trimmed.startsWith("tick ")) {
            int target = tickCount + Integer.parseInt(trimmed.substring(5).trim());
            while (tickCount < target && isRunning()) {
                LockSupport.parkNanos(1_000_000L);
            }
            return "Ticked to " + tickCount + "\n";
        }
        return submit(() -> {
            consoleOutput.setLength(0);
            capturing = true;
            try {
                handleConsoleLine(trimmed);
            } catch (Exception failure) {
                consoleOutput.append("Error: ").append(failure).append('\n');
                LOGGER.error("Console line failed: {}", trimmed, failure);
            }
            capturing = false;
            String output = consoleOutput.toString();
            consoleOutput.setLength(0);
            return output;
        }).join();
    }

    private void handleConsoleLine(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words);
            case "leave" -> {
                ServerPlayer player = requirePlayer(words[1]);
                playerList.remove(player);
                print(words[1] + " left the game");
            }
            case "tp" -> {
                ServerPlayer player = requirePlayer(words[1]);
                player.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                print("Teleported " + words[1] + " to " + player.blockPosition().toShortString());
            }
            case "as" -> {
                ServerPlayer player = requirePlayer(words[1]);
                String command = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                commands.performPrefixedCommand(new CommandSourceStack(this, new Vec3(player.getX(), player.getY(),
                        player.getZ()), player.level(), Commands.LEVEL_OWNERS, player.getGameProfile().name(), this, player),
                        command);
            }
            case "setblock" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[4]));
                boolean changed = overworld().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                print(changed ? "Changed the block at " + pos.toShortString() : "Could not set the block");
            }
            case "getblock" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                print(pos.toShortString() + " " + overworld().getBlockState(pos));
            }
            case "received" -> print(words[1] + " received " + requirePlayer(words[1]).connection.receivedCounts());
            case "save-all" -> {
                saveAllChunks(false, true, true);
                print("Saved the game");
            }
            default -> commands.performPrefixedCommand(createCommandSourceStack(), line);
        }
    }

    private void join(String[] words) {
        String name = words[1];
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        BlockPos spawn = getRespawnData().pos();
        if (words.length >= 5) {
            player.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
        } else {
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        playerList.placeNewPlayer(player);
        print(name + " joined the game at " + player.blockPosition().toShortString());
    }

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer player = playerList.getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    private void print(String text) {
        sendSystemMessage(Component.literal(text));
    }
}
