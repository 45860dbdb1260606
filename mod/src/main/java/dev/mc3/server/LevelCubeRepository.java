/*
 * Keeps one shared resident cube per cube position for a server level. Each request goes through a
 * single future per position: the stored cube is read on the load executor and checked against a
 * fingerprinted terrain plan, then either decoded or handed to a bounded generation queue.
 * Server-thread tickets (retain/release) decide which residents are referenced, pin their columns
 * and activate block entities. Dropping the last ticket marks the position for eviction, which
 * waits until loads, saves and light refreshes settle and the cube is clean. Saves are merged per
 * position through a version counter, and work bound to the server thread is queued and drained in
 * time-budgeted slices. Nested locks are always taken with ticketLock outside
 * generationAdmissionLock.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.CubeDiskStore;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level repository owning one shared {@link ResidentCube} per position.
 *
 * <p>A request first tries the cube store. A stored cube compatible with the current terrain plan
 * is decoded; otherwise the cube is generated, through the full generator when
 * {@link Mc3Config#generationMode()} selected one. Concurrent requests for one position share a
 * single future. Tracking tickets retain and release residents on the server thread, saves are
 * coalesced per position, and unreferenced residents are evicted once clean.
 */
public final class LevelCubeRepository implements AutoCloseable {
    /**
     * Copy-on-write registry keyed by level identity. Writers hold the class monitor and publish a
     * fresh unmodifiable map through the volatile field, so readers such as getIfPresentOrNull
     * look up without locking.
     */
    private static volatile Map<ServerLevel, LevelCubeRepository> INSTANCES =
            Collections.unmodifiableMap(new IdentityHashMap<>());
    // Pipeline identifiers fingerprinted into terrain plans; older ones stay accepted as
    // compatible predecessors.
    private static final String CARVERS_V1_PIPELINE_ID =
            "mc3:true_cubic/carvers-v1";
    /**
     * Current carvers-only pipeline ID. The per_cube and unified plans also list it as a prior
     * plan.
     */
    private static final String TERRAIN_PIPELINE_ID =
            "mc3:true_cubic/carvers-v2";
    /**
     * Status used by the four-argument terrainPlanForPipeline overload, so both carvers pipeline
     * IDs are fingerprinted at CARVERS.
     */
    private static final ChunkStatus TERRAIN_PIPELINE_STATUS = ChunkStatus.CARVERS;
    /**
     * Not hashed through terrainPlanForPipeline. legacyFullV1Fingerprint builds its fingerprint as
     * this ID joined with the raw cube coordinates.
     */
    private static final String LEGACY_FULL_V1_PIPELINE_ID =
            "mc3:true_cubic/full-v1";
    private static final String LEGACY_FULL_V2_PIPELINE_ID = "mc3:true_cubic/full-v2";
    /**
     * Current fingerprint ID of the unified mode, whose cubes are sliced from fully generated
     * columns.
     */
    private static final String FULL_PIPELINE_ID = "mc3:true_cubic/full-v4";
    private static final ChunkStatus FULL_PIPELINE_STATUS = ChunkStatus.FULL;
    private static final String LEGACY_PER_CUBE_V3_PIPELINE_ID = "mc3:true_cubic/full-v3";
    /**
     * Current fingerprint ID of the per_cube mode. Each full mode accepts the other's current ID
     * only for player-mutated cubes.
     */
    private static final String PER_CUBE_PIPELINE_ID = "mc3:true_cubic/full-v5";
    // Background generation permits scale with the processor count within these bounds; one extra
    // permit is kept for urgent requests.
    private static final int MIN_BACKGROUND_GENERATIONS = 4;
    /**
     * Upper clamp used in backgroundGenerationLimit. It is reached from 128 processors onward,
     * since 128 * 3 / 4 = 96.
     */
    private static final int MAX_BACKGROUND_GENERATIONS_CEILING = 96;

    // Budget for one budgeted drain of queued main-thread completions.
    static final long MAIN_THREAD_COMPLETION_BUDGET_NANOS = 4_000_000L;
    /**
     * A budgeted drain always runs at least this many completions, or the whole queue if it is
     * shorter, before the clock can stop it. A single slow first item therefore cannot starve the
     * ones behind it.
     */
    static final int MAIN_THREAD_COMPLETION_MINIMUM_DRAIN = 4;
    /**
     * Ticket that force-loads a column for unified generation. It never times out, so
     * releaseColumnTicket must remove it or the column stays loaded.
     */
    private static final TicketType FULL_COLUMN_GENERATION_TICKET =
            new TicketType(TicketType.NO_TIMEOUT, TicketType.FLAG_LOADING);

    /**
     * One future per position, covering both in-flight and finished loads or generations. Entries
     * leave on failure, eviction or close. Identity checks such as cubes.get(p) == created tell
     * whether the entry seen earlier is still the installed one.
     */
    private final ConcurrentMap<CubePos, CompletableFuture<ResidentCube>> cubes =
            new ConcurrentHashMap<>();
    // Residents holding at least one ticket; updated together with ticketCounts under ticketLock.
    private final ConcurrentMap<CubePos, ResidentCube> referencedResidents =
            new ConcurrentHashMap<>();
    /**
     * At most one live save operation per position. Later save requests join it by raising its
     * requested version.
     */
    private final ConcurrentMap<CubePos, SaveOperation> saves = new ConcurrentHashMap<>();
    /**
     * Work that must run on the server thread. Only the drain methods run it; no executor polls
     * this queue.
     */
    private final ConcurrentLinkedQueue<Runnable> mainThreadCompletions = new ConcurrentLinkedQueue<>();
    /**
     * Positions with a queued engine-light refresh. Membership keeps the refresh from being queued
     * twice and holds back eviction until the refresh has run.
     */
    private final Set<CubePos> pendingLightRefreshes = ConcurrentHashMap.newKeySet();
    // Positions with a store load in flight for a light refresh of a non-resident cube.
    private final Set<CubePos> pendingNonResidentLightLoads = ConcurrentHashMap.newKeySet();
    /**
     * Compatibility failures remembered per position. getOrGenerate fails later requests with the
     * stored exception at once, until close clears the map.
     */
    private final ConcurrentMap<CubePos, CubeDataCompatibilityException> terminalFailures =
            new ConcurrentHashMap<>();
    /**
     * Each flag lets its warning log only once per repository.
     */
    private final AtomicBoolean warnedUnknownProvenance = new AtomicBoolean();
    private final AtomicBoolean warnedPlayerPlanMismatch = new AtomicBoolean();
    /**
     * Guards the closed flag, together with request admission and the start of a flush.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Guards the generation queue, the urgency set, the active counters, the per-column counts and
     * the pump flag.
     */
    private final Object generationAdmissionLock = new Object();
    /**
     * Guards the saves map and each SaveOperation's requested version across request, snapshot and
     * retirement.
     */
    private final Object saveLock = new Object();
    /**
     * Guards ticketCounts, zeroTicketGenerationPositions and pendingEvictions, and the matching
     * updates of referencedResidents.
     */
    private final Object ticketLock = new Object();
    // Ticket counts change only on the server thread. Only the 0->1 transition activates a resident
    // and only 1->0 queues an eviction.
    private final ArrayDeque<GenerationAdmission<?>> queuedGenerations = new ArrayDeque<>();
    /**
     * Number of started column-sliceable admissions per packed column. A non-zero count lets
     * queued cubes of that column start as free riders.
     */
    private final Map<Long, Integer> activeFullGenerationColumns = new HashMap<>();
    /**
     * Positions promoted before their admission was queued. admitGeneration removes the entry and
     * queues the admission as urgent.
     */
    private final Set<CubePos> urgentGenerationPositions = new HashSet<>();
    /**
     * A missing key means zero tickets; release removes the key rather than storing 0.
     */
    private final Map<CubePos, Integer> ticketCounts = new HashMap<>();
    /**
     * Positions whose last ticket left while their load or generation was still running. A later
     * non-urgent admission for such a position is cancelled instead of queued.
     */
    private final Set<CubePos> zeroTicketGenerationPositions = new HashSet<>();
    /**
     * Unreferenced positions waiting for attemptPendingEviction to remove them once they are idle
     * and clean.
     */
    private final Set<CubePos> pendingEvictions = new HashSet<>();
    // ColumnResidencyHook.NONE unless a hook is supplied.
    private final ColumnResidencyHook columnResidency;
    private final CubePersistence persistence;
    private final CubeGeneration generation;
    /** Null unless a full-generation mode is in use. */
    @Nullable
    private final FullCubeGeneration fullGeneration;
    /**
     * Whether full generation works column-wise, so queued cubes of a column already being
     * generated may start without taking another generation permit.
     */
    private final boolean fullColumnSliceable;
    /**
     * Gives the plan that a stored cube must match and that fresh generation output is checked
     * against.
     */
    private final TerrainPlanResolver terrainPlans;
    private final PalettedContainerFactory containerFactory;
    /**
     * Null for repositories built from injected parts. Block-entity activation, windowed mirrors
     * and eviction notices are then skipped, waits join directly and registryAccess() returns
     * null.
     */
    @Nullable
    private final ServerLevel level;
    /**
     * Null unless a light source is supplied; enqueueEngineLightRefresh then ignores every
     * request.
     */
    @Nullable
    private final EngineLightSource engineLight;
    // Cumulative engine-light refresh counters.
    private final AtomicLong engineLightRefreshes = new AtomicLong();
    /**
     * Raised only when a refresh changed the sky layer of a resident that was still the loaded
     * one.
     */
    private final AtomicLong engineLightSkyRewrites = new AtomicLong();
    private final AtomicLong engineLightBlockRewrites = new AtomicLong();
    /**
     * Runs store reads. In the two full-generation modes it also runs the generation request
     * tasks.
     */
    private final Executor loadExecutor;
    private final Executor saveExecutor;
    /**
     * Executors this repository created, which close shuts down. Empty when the executors are
     * injected.
     */
    private final List<ExecutorService> ownedExecutors;
    private final LongSupplier gameTime;
    /**
     * Tells whether the caller is the server thread. retain, release and
     * importCompatibilityDecorationSlice reject any other thread.
     */
    private final BooleanSupplier serverThread;
    /**
     * Called in retireCleanSave just before a clean save operation may be retired. The production
     * constructor installs a no-op.
     */
    private final SaveRetirementProbe saveRetirementProbe;
    /**
     * Called before the final locked recheck and removal of an eviction.
     */
    private final EvictionRetirementProbe evictionRetirementProbe;
    private final int maxBackgroundGenerations;
    /**
     * One permit above the background limit, so an urgent generation can still start when every
     * background permit is taken.
     */
    private final int maxActiveGenerations;

    /**
     * Started admissions that hold a permit; free riders are not counted. Guarded by
     * generationAdmissionLock.
     */
    private int activeGenerations;
    /**
     * The non-urgent part of activeGenerations, capped at maxBackgroundGenerations.
     */
    private int activeBackgroundGenerations;
    /**
     * True while one thread runs the pump loop. Other callers return at once and rely on that loop
     * to pick up their entries.
     */
    private boolean generationPumpRunning;
    /**
     * Written under lifecycleLock and never reset once true.
     */
    private boolean closed;
    // Set once the server is stopping; synchronous waits then drain all queued completions.
    private volatile boolean stopping;
    /**
     * Prebuilt drain runnables that managedWaitCompletionDrain chooses between.
     */
    final Runnable budgetedCompletionDrain = this::drainMainThreadCompletions;
    final Runnable unbudgetedCompletionDrain = this::drainAllMainThreadCompletions;

    /**
     * Production wiring. It sets up a store under the dimension's folder, per-level executors, and
     * carvers-only generation, plus the full generator and plan resolver chosen by the configured
     * mode. Light is read straight from the level's light engine.
     */
    private LevelCubeRepository(ServerLevel level, LayeredChunkGenerator generator) {
        Path dimensionRoot = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT));
        CubeDiskStore diskStore = new CubeDiskStore(dimensionRoot);
        // Loads run on unbounded virtual threads; saves on a small fixed pool.
        ExecutorService loadExecutor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual()
                .name("MC3 cube load " + level.dimension().identifier() + " ", 0L).factory());
        // Save lanes scale with the processor count. Eight processors give 8 / 4 = 2 and sixteen
        // give 4. Sixty-four or more hit the cap of 8, and anything under eight processors still
        // gets 2.
        int saveLanes = Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors() / 4));
        ExecutorService saveExecutor = Executors.newFixedThreadPool(saveLanes, Thread.ofVirtual()
                .name("MC3 cube save " + level.dimension().identifier() + " ", 0L).factory());
        this.persistence = new DiskPersistence(diskStore);
        // The biome zoom seed is derived once here and captured by the generation lambda, not
        // recomputed per request.
        long biomeZoomSeed = BiomeManager.obfuscateSeed(level.getSeed());
        // Always wired, but beginLoadOrGeneration uses it only when fullGeneration is null.
        generation = position -> generator.fillCubeThroughCarvers(Blender.empty(),
                level.getChunkSource().randomState(), level.structureManager(), position, biomeZoomSeed,
                level.getSeed());
        // Any mode string other than per_cube or unified falls to the carvers-only default. The
        // two full modes differ in their plans and in whether admissions may share a column.
        switch (Mc3Config.get().generationMode()) {
            case "per_cube" -> {
                // Per-cube assembly reads loaded neighbours through this repository's getIfLoaded,
                // so the repository is passed in while it is still being constructed; the function
                // only runs once requests arrive.
                this.fullGeneration = createPerCubeGeneration(level, generator, this, loadExecutor);
                this.terrainPlans = perCubeTerrainPlans(level, generator);
                this.fullColumnSliceable = false;
            }
            case "unified" -> {
                // Column ticket changes and slicing go through the main-thread completion queue,
                // so they make progress only while that queue is drained.
                this.fullGeneration = createFullCubeGeneration(level, generator, loadExecutor,
                        this::enqueueMainThreadCompletion);
                this.terrainPlans = unifiedTerrainPlans(level, generator);
                // Only unified mode lets queued cubes of a column already being generated start as
                // free riders.
                this.fullColumnSliceable = true;
            }
            default -> {
                this.fullGeneration = null;
                this.terrainPlans = productionTerrainPlans(level, generator);
                this.fullColumnSliceable = false;
            }
        }
        this.containerFactory = PalettedContainerFactory.create(level.registryAccess());
        this.level = level;
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        // Reads the engine's data for the cube's section and turns it into the byte form that
        // refreshEngineLight receives.
        this.engineLight = (cube, layer) -> CubeData.layerData(lightEngine, layer,
                SectionPos.of(cube.x(), cube.y(), cube.z())).toLegacyBytes();
        this.columnResidency = CubeColumnResidency.forLevel(level);
        this.loadExecutor = loadExecutor;
        this.saveExecutor = saveExecutor;
        this.ownedExecutors = List.of(loadExecutor, saveExecutor);
        this.gameTime = level::getGameTime;
        // Compared against the server's own thread, so ticket changes can be rejected off that
        // thread.
        this.serverThread = level.getServer()::isSameThread;
        this.saveRetirementProbe = cube -> {};
        this.evictionRetirementProbe = position -> {};
        // Example: 16 processors give 12 background permits and 13 permits in total.
        this.maxBackgroundGenerations = backgroundGenerationLimit(Runtime.getRuntime().availableProcessors());
        this.maxActiveGenerations = maxBackgroundGenerations + 1;
    }

    // ------------------------------------------------------------------
    // Package-private constructors with injected persistence and generation.
    // ------------------------------------------------------------------

    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor ioExecutor, LongSupplier gameTime) {
        // One executor serves both loads and saves.
        this(persistence, generation, containerFactory, ioExecutor, ioExecutor, gameTime);
    }

    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime) {
        // The default plan ignores the position and always returns one generated-terrain plan at
        // CARVERS status.
        this(persistence, generation, containerFactory, loadExecutor, saveExecutor, gameTime,
                position -> new TerrainPlan(TERRAIN_PIPELINE_STATUS,
                        CubeTerrainProvenance.generatedTerrain("test:v1")));
    }

    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime, TerrainPlanResolver terrainPlans) {
        this(persistence, generation, containerFactory, loadExecutor, saveExecutor, gameTime, terrainPlans,
                cube -> {});
    }

    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime, TerrainPlanResolver terrainPlans, SaveRetirementProbe saveRetirementProbe) {
        this(persistence, generation, containerFactory, loadExecutor, saveExecutor, gameTime, terrainPlans,
                saveRetirementProbe, position -> {});
    }

    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime, TerrainPlanResolver terrainPlans, SaveRetirementProbe saveRetirementProbe,
            EvictionRetirementProbe evictionRetirementProbe) {
        // No full generation and no column pinning.
        this(persistence, generation, null, containerFactory, loadExecutor, saveExecutor, gameTime, terrainPlans,
                saveRetirementProbe, evictionRetirementProbe, ColumnResidencyHook.NONE);
    }

    /** Constructor with an injected column-residency hook. */
    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime, TerrainPlanResolver terrainPlans, ColumnResidencyHook columnResidency) {
        this(persistence, generation, null, containerFactory, loadExecutor, saveExecutor, gameTime, terrainPlans,
                cube -> {}, position -> {}, columnResidency);
    }

    /** Constructor with an injected full-generation function. */
    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            FullCubeGeneration fullGeneration, PalettedContainerFactory containerFactory,
            Executor loadExecutor, Executor saveExecutor, LongSupplier gameTime,
            TerrainPlanResolver terrainPlans) {
        this(persistence, generation, fullGeneration, containerFactory, loadExecutor, saveExecutor,
                gameTime, terrainPlans, cube -> {}, position -> {},
                ColumnResidencyHook.NONE);
    }

    private LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            @Nullable FullCubeGeneration fullGeneration, PalettedContainerFactory containerFactory,
            Executor loadExecutor, Executor saveExecutor, LongSupplier gameTime,
            TerrainPlanResolver terrainPlans, SaveRetirementProbe saveRetirementProbe,
            EvictionRetirementProbe evictionRetirementProbe, ColumnResidencyHook columnResidency) {
        this(persistence, generation, fullGeneration, containerFactory, loadExecutor, saveExecutor, gameTime,
                terrainPlans, saveRetirementProbe, evictionRetirementProbe, columnResidency, null);
    }

    /** Constructor with an injected engine-light source. */
    LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            PalettedContainerFactory containerFactory, Executor loadExecutor, Executor saveExecutor,
            LongSupplier gameTime, TerrainPlanResolver terrainPlans, EngineLightSource engineLight) {
        this(persistence, generation, null, containerFactory, loadExecutor, saveExecutor,
                gameTime, terrainPlans, cube -> {}, position -> {}, ColumnResidencyHook.NONE,
                engineLight);
    }

    private LevelCubeRepository(CubePersistence persistence, CubeGeneration generation,
            @Nullable FullCubeGeneration fullGeneration, PalettedContainerFactory containerFactory,
            Executor loadExecutor, Executor saveExecutor, LongSupplier gameTime,
            TerrainPlanResolver terrainPlans, SaveRetirementProbe saveRetirementProbe,
            EvictionRetirementProbe evictionRetirementProbe, ColumnResidencyHook columnResidency,
            @Nullable EngineLightSource engineLight) {
        this.persistence = Objects.requireNonNull(persistence, "persistence");
        this.generation = Objects.requireNonNull(generation, "generation");
        this.fullGeneration = fullGeneration;
        // Repositories built from injected parts always treat full generation as column-sliceable.
        // Queued cubes of a column in progress may then start as free riders.
        this.fullColumnSliceable = true;
        this.terrainPlans = Objects.requireNonNull(terrainPlans, "terrainPlans");
        this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
        // With no level, every level-dependent branch below is skipped.
        this.level = null;
        this.engineLight = engineLight;
        this.columnResidency = Objects.requireNonNull(columnResidency, "columnResidency");
        this.loadExecutor = Objects.requireNonNull(loadExecutor, "loadExecutor");
        this.saveExecutor = Objects.requireNonNull(saveExecutor, "saveExecutor");
        this.ownedExecutors = List.of();
        this.gameTime = Objects.requireNonNull(gameTime, "gameTime");
        // Every caller counts as the server thread, so the ticket methods accept any thread here.
        this.serverThread = () -> true;
        this.saveRetirementProbe = Objects.requireNonNull(saveRetirementProbe, "saveRetirementProbe");
        this.evictionRetirementProbe = Objects.requireNonNull(evictionRetirementProbe, "evictionRetirementProbe");
        // Fixed limits of 4 background and 5 total keep admission behaviour independent of the
        // host's processor count.
        this.maxBackgroundGenerations = MIN_BACKGROUND_GENERATIONS;
        this.maxActiveGenerations = this.maxBackgroundGenerations + 1;
    }

    // ------------------------------------------------------------------
    // Registry and lifecycle
    // ------------------------------------------------------------------

    public static synchronized LevelCubeRepository get(ServerLevel level) {
        // Creation runs under the class monitor, so two callers never build two repositories for
        // the same level.
        Objects.requireNonNull(level, "level");
        LevelCubeRepository repository = INSTANCES.get(level);
        if (repository != null) {
            return repository;
        }
        repository = create(level);
        // Copy, change, republish: a reader already holding the old map keeps a valid snapshot.
        IdentityHashMap<ServerLevel, LevelCubeRepository> updated = new IdentityHashMap<>(INSTANCES);
        updated.put(level, repository);
        INSTANCES = Collections.unmodifiableMap(updated);
        return repository;
    }

    @Nullable
    public static LevelCubeRepository getIfPresentOrNull(ServerLevel level) {
        // Lock-free read of the current registry snapshot; it never creates a repository.
        return INSTANCES.get(Objects.requireNonNull(level, "level"));
    }

    public static Optional<LevelCubeRepository> getIfPresent(ServerLevel level) {
        return Optional.ofNullable(getIfPresentOrNull(level));
    }

    public static synchronized void unload(ServerLevel level) {
        // The repository leaves the registry before it is closed, so a later get builds a fresh
        // one rather than returning a closed one.
        IdentityHashMap<ServerLevel, LevelCubeRepository> updated = new IdentityHashMap<>(INSTANCES);
        LevelCubeRepository repository = updated.remove(level);
        if (repository != null) {
            INSTANCES = Collections.unmodifiableMap(updated);
        }
        if (repository != null) {
            repository.close();
        }
    }

    /**
     * Holding the class monitor keeps unload from closing the repository between the lookup and
     * the start of the flush. The flush itself finishes later.
     */
    public static synchronized CompletableFuture<Void> flushIfPresent(ServerLevel level) {
        LevelCubeRepository repository = INSTANCES.get(level);
        return repository == null ? CompletableFuture.completedFuture(null) : repository.flush();
    }

    /**
     * Flushes the level's repository, if any, and waits for the flush. The repository stays open.
     */
    static void flushAndWaitIfPresent(ServerLevel level) {
        flushAndWaitIfPresent(level, false);
    }

    /**
     * Same flush and wait; with {@code stopping} set the repository is first marked as stopping,
     * so the wait drains all queued main-thread completions instead of a budgeted slice.
     */
    static void flushAndWaitIfPresent(ServerLevel level, boolean stopping) {
        // Unlike flushIfPresent, this blocks the caller until the flush ends, and throws its
        // failure through join.
        LevelCubeRepository repository = INSTANCES.get(Objects.requireNonNull(level, "level"));
        if (repository != null) {
            if (stopping) {
                // Setting stopping before the wait makes managedWaitCompletionDrain choose the
                // full drain. It also stops refreshWindowedMirror from posting tasks.
                repository.markStopping();
            }
            repository.awaitCompletion(repository.flush());
        }
    }

    void markStopping() {
        stopping = true;
    }

    public static synchronized void shutdown(MinecraftServer server) {
        // Only repositories of this server's levels are removed. Each is closed even if an earlier
        // close threw, and all failures are thrown together as suppressed causes of one
        // IllegalStateException.
        List<LevelCubeRepository> repositories = new ArrayList<>();
        IdentityHashMap<ServerLevel, LevelCubeRepository> updated =
                new IdentityHashMap<>(INSTANCES);
        for (ServerLevel level : server.getAllLevels()) {
            LevelCubeRepository repository = updated.remove(level);
            if (repository != null) {
                repositories.add(repository);
            }
        }
        if (!repositories.isEmpty()) {
            INSTANCES = Collections.unmodifiableMap(updated);
        }

        RuntimeException aggregate = null;
        for (LevelCubeRepository repository : repositories) {
            try {
                repository.close();
            } catch (RuntimeException failure) {
                if (aggregate == null) {
                    aggregate = new IllegalStateException("One or more level cube repositories failed to close");
                }
                aggregate.addSuppressed(failure);
            }
        }
        if (aggregate != null) {
            throw aggregate;
        }
    }

    /**
     * Three quarters of the processors, clamped to 4..96. Two processors give 1, raised to 4; 16
     * give 12; 200 give 150, lowered to 96.
     */
    static int backgroundGenerationLimit(int availableProcessors) {
        return Math.max(MIN_BACKGROUND_GENERATIONS,
                Math.min(MAX_BACKGROUND_GENERATIONS_CEILING, availableProcessors * 3 / 4));
    }

    private static LevelCubeRepository create(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Only a LayeredChunkGenerator supplies the layer and cube-filling calls the repository
        // needs; any other generator is refused.
        if (generator instanceof LayeredChunkGenerator layered) {
            return new LevelCubeRepository(level, layered);
        }
        throw new IllegalStateException("Level " + level.dimension().identifier()
                + " does not use MC3 layered world generation");
    }

    private static FullCubeGeneration createFullCubeGeneration(ServerLevel level,
            LayeredChunkGenerator generator, Executor requestExecutor, Executor completionExecutor) {
        // Column ticket holds are only touched on the completion executor.
        ColumnTicketHolds columnHolds = new ColumnTicketHolds();
        // The request task runs on the request executor and returns a stage that work on the
        // completion executor finishes later. thenCompose flattens the two into one future.
        return position -> CompletableFuture
                .supplyAsync(() -> createFullCubeGenerationStage(level, generator, columnHolds,
                        completionExecutor, position), requestExecutor)
                .thenCompose(stage -> stage);
    }

    private static FullCubeGeneration createPerCubeGeneration(ServerLevel level, LayeredChunkGenerator generator,
            LevelCubeRepository repository, Executor executor) {
        // One structure-start provider is shared by all per-cube requests of this level.
        CubicStructureStartProvider structures = new CubicStructureStartProvider(generator,
                level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
        PerCubeFullAssembly.Inputs inputs = new PerCubeFullAssembly.Inputs(level, generator,
                level.getChunkSource().randomState(), level.structureManager(),
                BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed(),
                PalettedContainerFactory.create(level.registryAccess()), level.registryAccess(),
                (targetColumn, windowMinCubeY, windowMaxCubeY) -> new CubeStructureManager(level,
                        worldOptions, null, structures, targetColumn, windowMinCubeY, windowMaxCubeY),
                repository::getIfLoaded, level.dimensionType().hasSkyLight(), level::getGameTime,
                new PristineTerrainCache(262_144));
        // Bounds concurrent per-cube assembly independently of the executor.
        Semaphore admission = new Semaphore(Math.max(16, Runtime.getRuntime().availableProcessors()), true);
        // The permit is taken inside the executor task, so a waiting task blocks its own thread
        // rather than the caller. The fair semaphore has at least 16 permits, so even 8 processors
        // allow 16 concurrent assemblies.
        return position -> CompletableFuture.supplyAsync(() -> {
            admission.acquireUninterruptibly();
            try {
                return PerCubeFullAssembly.generate(inputs, position);
            } finally {
                admission.release();
            }
        }, executor);
    }

    private static CompletionStage<LayeredChunkGenerator.GeneratedFullCube> createFullCubeGenerationStage(
            ServerLevel level, LayeredChunkGenerator generator, ColumnTicketHolds columnHolds,
            Executor completionExecutor, CubePos position) {
        // Runs on the request executor. Only the first intersecting layer index is used for
        // slicing below.
        List<Integer> indices = generator.layerIndicesForCube(position);
        // A cube in no layer is returned as an empty full gap without loading any column.
        if (indices.isEmpty()) {
            return CompletableFuture.completedFuture(
                    generator.emptyFullGap(position, level.getChunkSource().randomState()));
        }

        // Fail before taking a ticket when the cube lies outside the level's section range.
        ColumnCubeSlicer.requireConfiguredSectionWithinBounds(position, level.getMinSectionY(),
                level.getMaxSectionY());
        // The column is the chunk at the cube's x and z.
        ChunkPos column = new ChunkPos(position.x(), position.z());
        CompletableFuture<LayeredChunkGenerator.GeneratedFullCube> sliced = new CompletableFuture<>();
        // Ticket changes and slicing run on the completion executor.
        completionExecutor.execute(() -> {
            CompletableFuture<?> loading;
            try {
                // Each request adds the ticket. releaseColumnTicket removes it only when the
                // column's last hold is released, so concurrent cubes of one column share a single
                // ticket removal.
                columnHolds.acquire(column.pack());
                loading = level.getChunkSource().addTicketAndLoadWithRadius(
                        FULL_COLUMN_GENERATION_TICKET, column, 0);
            } catch (Throwable failure) {
                // A failure before loading starts releases this request's hold and fails the
                // stage.
                releaseColumnTicket(level, columnHolds, column);
                sliced.completeExceptionally(failure);
                return;
            }
            // The load future may finish on another thread, so its handling is sent back to the
            // completion executor, which is the only place the holds are touched.
            loading.whenComplete((loaded, loadFailure) -> completionExecutor.execute(() -> {
                try {
                    if (loadFailure != null) {
                        sliced.completeExceptionally(unwrap(loadFailure));
                        return;
                    }
                    // A loaded value that is an unsuccessful ChunkResult fails the stage and
                    // carries its error text.
                    if (loaded instanceof ChunkResult<?> result && !result.isSuccess()) {
                        sliced.completeExceptionally(new IllegalStateException(
                                "Chunk generation failed for " + column + ": " + result.getError()));
                        return;
                    }

                    // A null chunk after loading fails the stage rather than slicing.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(column.x(), column.z());
                    if (chunk == null) {
                        sliced.completeExceptionally(new IllegalStateException(
                                "Column " + column + " not loadable"));
                        return;
                    }
                    // The bounds are checked again against the loaded chunk's own section range.
                    ColumnCubeSlicer.requireConfiguredSectionWithinBounds(position,
                            chunk.getMinSectionY(), chunk.getMaxSectionY());
                    sliced.complete(ColumnCubeSlicer.slice(level, chunk, position,
                            indices.getFirst()));
                } catch (Throwable sliceFailure) {
                    sliced.completeExceptionally(sliceFailure);
                } finally {
                    // Runs on every path after the load completes, whether slicing succeeded or
                    // threw.
                    releaseColumnTicket(level, columnHolds, column);
                }
            }));
        });
        return sliced;
    }

    private static void releaseColumnTicket(ServerLevel level, ColumnTicketHolds columnHolds,
            ChunkPos column) {
        try {
            // Only the last hold removes the ticket. Errors here are logged, not thrown, so they
            // cannot replace the stage's own outcome.
            if (columnHolds.release(column.pack())) {
                level.getChunkSource().removeTicketWithRadius(
                        FULL_COLUMN_GENERATION_TICKET, column, 0);
            }
        } catch (Throwable failure) {
            Mc3.LOGGER.error("Failed to release the unified FULL generation ticket for {}",
                    column, failure);
        }
    }

    private static TerrainPlanResolver productionTerrainPlans(ServerLevel level,
            LayeredChunkGenerator generator) {
        // Layer fingerprints are computed once when the resolver is built; each resolve then only
        // builds and hashes the canonical text.
        List<TerrainLayerPlan> layers = generator.layers().stream()
                .map(layer -> new TerrainLayerPlan(layer,
                        layer.generationFingerprint(level.registryAccess())))
                .toList();
        String dimension = level.dimension().identifier().toString();
        long worldSeed = level.getSeed();
        // Resolves carvers-only plans; see terrainPlan.
        return position -> terrainPlan(dimension, worldSeed, position, layers);
    }

    /** Plan resolver for the unified full-generation mode. */
    private static TerrainPlanResolver unifiedTerrainPlans(ServerLevel level,
            LayeredChunkGenerator generator) {
        // Same per-layer setup as productionTerrainPlans, feeding the unified plan.
        List<TerrainLayerPlan> layers = generator.layers().stream()
                .map(layer -> new TerrainLayerPlan(layer,
                        layer.generationFingerprint(level.registryAccess())))
                .toList();
        String dimension = level.dimension().identifier().toString();
        long worldSeed = level.getSeed();
        return position -> unifiedTerrainPlan(dimension, worldSeed, position, layers);
    }

    /**
     * The unified full pipeline's plan. The carver plans are accepted as generated data; the other
     * full pipelines, including the per-cube one, are accepted only for player-mutated cubes.
     */
    static TerrainPlan unifiedTerrainPlan(String dimension, long worldSeed, CubePos position,
            List<TerrainLayerPlan> layers) {
        // Every plan is hashed from the same dimension, seed, position and layers, so a prior plan
        // differs from the current one only by its pipeline ID and status.
        TerrainPlan current = terrainPlanForPipeline(FULL_PIPELINE_ID, FULL_PIPELINE_STATUS,
                dimension, worldSeed, position, layers);
        TerrainPlan legacyFullV2 = terrainPlanForPipeline(LEGACY_FULL_V2_PIPELINE_ID,
                FULL_PIPELINE_STATUS, dimension, worldSeed, position, layers);
        TerrainPlan legacyPerCubeFullV3 = terrainPlanForPipeline(LEGACY_PER_CUBE_V3_PIPELINE_ID,
                FULL_PIPELINE_STATUS, dimension, worldSeed, position, layers);
        TerrainPlan perCubeFullV5 = terrainPlanForPipeline(PER_CUBE_PIPELINE_ID,
                FULL_PIPELINE_STATUS, dimension, worldSeed, position, layers);
        TerrainPlan legacyCarversV2 = terrainPlanForPipeline(TERRAIN_PIPELINE_ID,
                dimension, worldSeed, position, layers);
        TerrainPlan legacyCarversV1 = terrainPlanForPipeline(CARVERS_V1_PIPELINE_ID,
                dimension, worldSeed, position, layers);
        // Generated-only saves go through acceptsGeneratedOnly, which first requires the plan's
        // FULL status. Player-mutated saves may also come from per-cube v5 or v3, full v2, full
        // v1, or either carvers plan.
        return current
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, perCubeFullV5.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, legacyPerCubeFullV3.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, legacyFullV2.provenance().fingerprint().orElseThrow())
                .withCompatiblePriorPlan(legacyCarversV2)
                .withCompatiblePriorPlan(legacyCarversV1)
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS,
                        legacyFullV1Fingerprint(position));
    }

    /** The fingerprint the full-v1 pipeline recorded for a position. */
    static String legacyFullV1Fingerprint(CubePos position) {
        // Example: position (1, -2, 3) gives "mc3:true_cubic/full-v1:1,-2,3". Unlike the hashed
        // plans, this ignores seed, dimension and layers.
        Objects.requireNonNull(position, "position");
        return LEGACY_FULL_V1_PIPELINE_ID + ":"
                + position.x() + "," + position.y() + "," + position.z();
    }

    private static TerrainPlanResolver perCubeTerrainPlans(ServerLevel level, LayeredChunkGenerator generator) {
        // Same per-layer setup as productionTerrainPlans, feeding the per-cube plan.
        List<TerrainLayerPlan> layers = generator.layers().stream()
                .map(layer -> new TerrainLayerPlan(layer,
                        layer.generationFingerprint(level.registryAccess())))
                .toList();
        String dimension = level.dimension().identifier().toString();
        long worldSeed = level.getSeed();
        return position -> perCubeTerrainPlan(dimension, worldSeed, position, layers);
    }

    static TerrainPlan perCubeTerrainPlan(String dimension, long worldSeed, CubePos position,
            List<TerrainLayerPlan> layers) {
        // Generated-only saves must match this plan exactly, because every predecessor below is
        // registered only as a player-mutation prior.
        TerrainPlan current = terrainPlanForPipeline(PER_CUBE_PIPELINE_ID, FULL_PIPELINE_STATUS,
                dimension, worldSeed, position, layers);
        TerrainPlan unifiedFullV4 = terrainPlanForPipeline(FULL_PIPELINE_ID, FULL_PIPELINE_STATUS,
                dimension, worldSeed, position, layers);
        TerrainPlan legacyFullV2 = terrainPlanForPipeline(LEGACY_FULL_V2_PIPELINE_ID,
                FULL_PIPELINE_STATUS, dimension, worldSeed, position, layers);
        TerrainPlan legacyPerCubeFullV3 = terrainPlanForPipeline(LEGACY_PER_CUBE_V3_PIPELINE_ID,
                FULL_PIPELINE_STATUS, dimension, worldSeed, position, layers);
        TerrainPlan carversV2 = terrainPlanForPipeline(TERRAIN_PIPELINE_ID,
                dimension, worldSeed, position, layers);
        TerrainPlan carversV1 = terrainPlanForPipeline(CARVERS_V1_PIPELINE_ID,
                dimension, worldSeed, position, layers);
        // Every predecessor is accepted only for player-mutated cubes; generated-only saves of
        // older plans are regenerated.
        return current
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, unifiedFullV4.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, legacyFullV2.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS, legacyPerCubeFullV3.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(ChunkStatus.CARVERS, carversV2.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(ChunkStatus.CARVERS, carversV1.provenance().fingerprint().orElseThrow())
                .withCompatiblePlayerMutation(FULL_PIPELINE_STATUS,
                        legacyFullV1Fingerprint(position));
    }

    /**
     * Carvers-only mode: v2 is current and v1 is a compatible prior. Both carry CARVERS status, so
     * generated-only v1 saves are kept rather than regenerated.
     */
    static TerrainPlan terrainPlan(String dimension, long worldSeed, CubePos position,
            List<TerrainLayerPlan> layers) {
        TerrainPlan current = terrainPlanForPipeline(TERRAIN_PIPELINE_ID, dimension, worldSeed, position, layers);
        TerrainPlan carversV1 = terrainPlanForPipeline(CARVERS_V1_PIPELINE_ID,
                dimension, worldSeed, position, layers);
        return current.withCompatiblePriorPlan(carversV1);
    }

    /**
     * Fingerprints the pipeline, dimension, seed, cube position and every intersecting layer's
     * bounds and generation fingerprint.
     */
    static TerrainPlan terrainPlanForPipeline(String pipelineId, String dimension, long worldSeed,
            CubePos position, List<TerrainLayerPlan> layers) {
        // Uses CARVERS status; the full modes call the six-argument overload with FULL.
        return terrainPlanForPipeline(pipelineId, TERRAIN_PIPELINE_STATUS,
                dimension, worldSeed, position, layers);
    }

    /**
     * Builds canonical text: one line each for pipeline, status, dimension, seed and cube, then
     * one per intersecting layer. The text is hashed with SHA-256, so any change to these inputs
     * changes the fingerprint and rejects generated-only saves made from the old ones.
     */
    static TerrainPlan terrainPlanForPipeline(String pipelineId, ChunkStatus pipelineStatus,
            String dimension, long worldSeed, CubePos position, List<TerrainLayerPlan> layers) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(pipelineStatus, "pipelineStatus");
        // A blank ID is refused because it would make different pipelines hash alike.
        if (pipelineId.isBlank()) {
            throw new IllegalArgumentException("Terrain pipeline ID must not be blank");
        }
        // The cube's block Y range; layers outside it add nothing.
        int cubeMinY = position.minBlockY();
        int cubeMaxY = position.maxBlockY();
        // Stays false when no layer intersects, which makes the plan a generated gap instead of
        // generated terrain.
        boolean configured = false;
        StringBuilder canonical = new StringBuilder();
        canonical.append("pipeline=").append(pipelineId).append('\n');
        canonical.append("status=").append(pipelineStatus.getName()).append('\n');
        canonical.append("dimension=").append(dimension).append('\n');
        canonical.append("world_seed=").append(worldSeed).append('\n');
        canonical.append("cube=").append(position.x()).append(',')
                .append(position.y()).append(',')
                .append(position.z()).append('\n');
        for (TerrainLayerPlan layerPlan : layers) {
            Layer layer = layerPlan.layer();
            if (!layer.intersects(cubeMinY, cubeMaxY)) {
                continue;
            }
            configured = true;
            int logicalMinY = Math.max(cubeMinY, layer.minY());
            int logicalMaxY = Math.min(cubeMaxY, layer.maxY());
            // Computed in long, so minY + generationHeight - 1 cannot overflow int. Example: a
            // layer with minY 0, maxY 255 and generationHeight 128 gives min(255, 127) = 127.
            long generatedMaxY = Math.min(layer.maxY(), (long) layer.minY()
                    + layer.generationHeight() - 1L);
            // With that layer, a cube with minBlockY 112 and maxBlockY 127 writes
            // "writable=112..127". One spanning 128..143 has writable max min(143, 127) = 127,
            // below 128, and writes "writable=none".
            long writableMaxY = Math.min(logicalMaxY, generatedMaxY);
            canonical.append("layer=").append(layer.stableKey()).append('|')
                    .append("logical=").append(logicalMinY).append("..").append(logicalMaxY).append('|');
            if (logicalMinY <= writableMaxY) {
                canonical.append("writable=").append(logicalMinY).append("..").append(writableMaxY);
            } else {
                canonical.append("writable=none");
            }
            canonical.append('|')
                    .append("fingerprint=").append(layerPlan.fingerprint()).append('\n');
        }
        // Layer order in the list is kept, so the same layers in another order give another
        // fingerprint.
        String fingerprint = sha256Fingerprint(canonical.toString());
        return new TerrainPlan(pipelineStatus, configured
                ? CubeTerrainProvenance.generatedTerrain(fingerprint)
                : CubeTerrainProvenance.generatedGap(fingerprint));
    }

    private static String sha256Fingerprint(String canonical) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The result is "v1:" followed by 64 lowercase hex digits.
            return "v1:" + HexFormat.of().formatHex(
                    digest.digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) {
            // Every Java platform is required to provide SHA-256, so this path signals a broken
            // runtime.
            throw new IllegalStateException("SHA-256 is unavailable", failure);
        }
    }

    // ------------------------------------------------------------------
    // Load / generation requests and tickets
    // ------------------------------------------------------------------

    /** Requests a cube at background priority. */
    public CompletableFuture<ResidentCube> getOrGenerate(CubePos position) {
        // Background priority: the generation may wait for a background permit and may be
        // abandoned once its tickets are gone.
        return getOrGenerate(position, false);
    }

    /** Requests a cube urgently, promoting a generation that is already queued. */
    CompletableFuture<ResidentCube> getOrGenerateForSynchronousAccess(CubePos position) {
        // Urgent admissions are queued ahead of background ones and are never abandoned by
        // release.
        return getOrGenerate(position, true);
    }

    CompletableFuture<ResidentCube> getOrGenerateUrgently(CubePos position) {
        return getOrGenerateForSynchronousAccess(position);
    }

    private CompletableFuture<ResidentCube> getOrGenerate(CubePos position, boolean urgent) {
        // Uses the same future and completion handling for both priorities; urgent only changes
        // admission order and abandonment.
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        // close() sets closed under this monitor, so no request is accepted after close.
        synchronized (lifecycleLock) {
            requireOpen();
            // A remembered compatibility failure wins over everything else, so the store is not
            // read again for that position.
            CubeDataCompatibilityException terminalFailure = terminalFailures.get(requiredPosition);
            if (terminalFailure != null) {
                return CompletableFuture.failedFuture(terminalFailure);
            }
            CompletableFuture<ResidentCube> existing = cubes.get(requiredPosition);
            if (existing != null) {
                // Joining an unfinished request urgently promotes its generation, queued or not
                // yet queued.
                if (urgent && !existing.isDone()) {
                    promoteGeneration(requiredPosition);
                }
                return existing;
            }

            CompletableFuture<ResidentCube> created = new CompletableFuture<>();
            // Requests are serialised by lifecycleLock, but beginNonResidentEngineLightRefresh
            // inserts into cubes without it, so the insert must still be conditional.
            existing = cubes.putIfAbsent(requiredPosition, created);
            if (existing != null) {
                if (urgent && !existing.isDone()) {
                    promoteGeneration(requiredPosition);
                }
                return existing;
            }

            // The handler runs on whichever thread finishes the load or generation, possibly still
            // holding lifecycleLock if the future is already done.
            beginLoadOrGeneration(requiredPosition, urgent).whenComplete((cube, failure) -> {
                // Urgency and zero-ticket marks are cleared on every outcome, so they cannot
                // affect a later request for the position.
                clearGenerationUrgency(requiredPosition);
                clearZeroTicketGenerationPosition(requiredPosition);
                if (failure != null) {
                    // A compatibility failure anywhere in the cause chain is remembered. Other
                    // failures leave nothing behind, so the next request retries.
                    CubeDataCompatibilityException compatibilityFailure = terminalFailure(failure);
                    if (compatibilityFailure != null) {
                        terminalFailures.putIfAbsent(requiredPosition, compatibilityFailure);
                    }
                    // The failed entry is removed before created fails, so a caller that reacts to
                    // the failure by requesting again gets a new attempt.
                    cubes.remove(requiredPosition, created);
                    created.completeExceptionally(unwrap(failure));
                } else {
                    // A result that is already dirty is written at once, before any caller sees
                    // it.
                    if (cube.isDirty()) {
                        scheduleSave(cube);
                    }
                    // Publish as referenced before completing, if still ticketed and still installed.
                    synchronized (ticketLock) {
                        // First check: the resident is published as referenced before completion,
                        // so code reacting to created already finds it in referencedResidents.
                        if (ticketCounts.getOrDefault(requiredPosition, 0) > 0
                                && cubes.get(requiredPosition) == created) {
                            referencedResidents.put(requiredPosition, cube);
                        }
                    }
                    created.complete(cube);
                    // Recheck after completion; block entities are activated on the main thread.
                    boolean activateBlockEntities = false;
                    // Second check: a retain between the first check and completion saw the future
                    // unfinished, and getIfLoaded gave it nothing to activate. Rechecking after
                    // completion catches that case and schedules the activation here.
                    synchronized (ticketLock) {
                        if (ticketCounts.getOrDefault(requiredPosition, 0) > 0
                                && cubes.get(requiredPosition) == created) {
                            referencedResidents.put(requiredPosition, cube);
                            activateBlockEntities = true;
                        }
                    }
                    if (activateBlockEntities) {
                        scheduleReferencedBlockEntityActivation(requiredPosition, cube);
                    }
                    // Covers a release that happened during loading: an unreferenced, clean cube
                    // leaves again right away.
                    attemptPendingEviction(requiredPosition);
                }
            });
            return created;
        }
    }

    /** Adds one ticket to a position. */
    public void retain(CubePos position) {
        // Tickets are counted per position; only the first one publishes a loaded resident, clears
        // abandonment and pins the column.
        requireServerThread();
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        ResidentCube activated = null;
        synchronized (lifecycleLock) {
            requireOpen();
        }
        boolean firstReference = false;
        synchronized (ticketLock) {
            // A new ticket first cancels any pending eviction and any zero-ticket mark for the
            // position.
            pendingEvictions.remove(requiredPosition);
            zeroTicketGenerationPositions.remove(requiredPosition);
            int previousCount = ticketCounts.getOrDefault(requiredPosition, 0);
            // addExact throws ArithmeticException instead of wrapping past Integer.MAX_VALUE.
            ticketCounts.put(requiredPosition, Math.addExact(previousCount, 1));
            if (previousCount == 0) {
                firstReference = true;
                // Only an already finished load is published here. A load still running is
                // published by getOrGenerate's completion handler.
                activated = getIfLoaded(requiredPosition).orElse(null);
                if (activated != null) {
                    referencedResidents.put(requiredPosition, activated);
                }
            }
        }
        if (firstReference) {
            // A new first reference revokes any pending abandonment of this position's queued generation.
            synchronized (generationAdmissionLock) {
                // Clears abandonment on every queued admission of the position, urgent or not.
                for (GenerationAdmission<?> admission : queuedGenerations) {
                    if (admission.position.equals(requiredPosition) && admission.abandoned()) {
                        admission.clearAbandonment();
                    }
                }
            }
        }
        if (firstReference) {
            // Only the zero-to-one transition pins the column.
            columnResidency.acquire(ChunkPos.pack(requiredPosition.x(), requiredPosition.z()));
        }
        // With a live level, activation that changes the cube triggers a save, and the tracker is
        // told the resident is ready.
        if (activated != null && level != null) {
            if (activated.activateBlockEntities(level)) {
                save(activated);
            }
            CubeTracker.onResidentReady(level, requiredPosition);
        }
    }

    private void scheduleReferencedBlockEntityActivation(CubePos position, ResidentCube cube) {
        // Without a live level nothing is activated.
        ServerLevel liveLevel = level;
        if (liveLevel == null) {
            return;
        }
        // Deferred to the main thread; by the time it runs the ticket may be gone or the cube
        // replaced, hence the checks.
        enqueueMainThreadCompletion(() -> {
            synchronized (lifecycleLock) {
                if (closed) {
                    return;
                }
            }
            // The identity check skips a cube released, or evicted and reloaded, in the meantime.
            if (referencedResidents.get(position) != cube) {
                return;
            }
            if (cube.activateBlockEntities(liveLevel)) {
                save(cube);
            }
            CubeTracker.onResidentReady(liveLevel, position);
        });
    }

    /** Removes one ticket from a position; the last one queues the cube for eviction. */
    public void release(CubePos position) {
        // Only the last ticket unpins the column, drops the referenced resident and queues the
        // eviction.
        requireServerThread();
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        GenerationAdmission<?> abandonedAdmission = null;
        ResidentCube deactivated = null;
        boolean lastReference = false;
        synchronized (ticketLock) {
            Integer count = ticketCounts.get(requiredPosition);
            // Releasing without a matching retain is an error, not a no-op.
            if (count == null || count == 0) {
                throw new IllegalStateException("Cube ticket underflow at " + requiredPosition);
            }
            // A non-final release only lowers the count.
            if (count > 1) {
                ticketCounts.put(requiredPosition, count - 1);
                return;
            }
            lastReference = true;
            ticketCounts.remove(requiredPosition);
            // The resident leaves the referenced set at once, even when the eviction itself must
            // wait.
            deactivated = referencedResidents.remove(requiredPosition);
            CompletableFuture<ResidentCube> residentFuture = cubes.get(requiredPosition);
            // Marks a request that is still running, so if its generation has not been queued yet,
            // admitGeneration cancels the background admission instead of queuing it.
            if (residentFuture != null && !residentFuture.isDone()) {
                zeroTicketGenerationPositions.add(requiredPosition);
            } else {
                zeroTicketGenerationPositions.remove(requiredPosition);
            }
            pendingEvictions.add(requiredPosition);
            // A queued background generation for this position is abandoned after a grace period.
            synchronized (generationAdmissionLock) {
                Iterator<GenerationAdmission<?>> iterator = queuedGenerations.iterator();
                while (iterator.hasNext()) {
                    GenerationAdmission<?> admission = iterator.next();
                    // Only the first queued non-urgent admission of the position is marked. Urgent
                    // ones keep going for their synchronous waiter.
                    if (admission.position.equals(requiredPosition) && !admission.urgent) {
                        // Example: released at game tick 1000, the admission is cancelled by the
                        // first sweep at tick 1040 or later, unless a ticket returns first.
                        admission.markAbandonedAt(gameTime.getAsLong() + 40L);
                        abandonedAdmission = admission;
                        break;
                    }
                }
            }
        }
        if (lastReference) {
            // Done outside ticketLock, after the count has reached zero.
            columnResidency.release(ChunkPos.pack(requiredPosition.x(), requiredPosition.z()));
        }
        if (deactivated != null && level != null) {
            // Block entities are deactivated only with a live level.
            deactivated.deactivateBlockEntities();
        }
        // Tried at once. It returns early if a load, save or refresh is pending and then re-arms
        // itself.
        attemptPendingEviction(requiredPosition);
    }

    /**
     * Zero for positions never retained or fully released.
     */
    public int referenceCount(CubePos position) {
        synchronized (ticketLock) {
            return ticketCounts.getOrDefault(Objects.requireNonNull(position, "position"), 0);
        }
    }

    /**
     * Per-tick maintenance: cancels expired abandoned generations, then updates and drains the
     * column-residency hook.
     */
    public void tickColumnResidency(boolean anyPlayerOnline) {
        // The sweep runs before the residency hook is updated and drained.
        sweepAbandonedGenerations();
        columnResidency.setActive(anyPlayerOnline);
        columnResidency.drainPending();
    }

    private void sweepAbandonedGenerations() {
        // Expired admissions are collected under the locks and failed only after the locks are
        // released.
        List<GenerationAdmission<?>> expired = null;
        synchronized (ticketLock) {
            // Returns early when no position lost its last ticket during a running request.
            if (zeroTicketGenerationPositions.isEmpty()) {
                return;
            }
            long now = gameTime.getAsLong();
            synchronized (generationAdmissionLock) {
                Iterator<GenerationAdmission<?>> iterator = queuedGenerations.iterator();
                while (iterator.hasNext()) {
                    GenerationAdmission<?> admission = iterator.next();
                    if (!admission.abandoned()) {
                        continue;
                    }
                    // Referenced again since the release, so the admission stays queued.
                    if (ticketCounts.getOrDefault(admission.position, 0) != 0) {
                        // Referenced again since release; keep it queued.
                        admission.clearAbandonment();
                        continue;
                    }
                    // abandonAtTick is inclusive: the admission expires on that tick.
                    if (now >= admission.abandonAtTick()) {
                        iterator.remove();
                        // Setting completed keeps completeGenerationAdmission from touching the
                        // counters for an admission that never took a permit.
                        admission.completed = true;
                        if (expired == null) {
                            expired = new ArrayList<>();
                        }
                        expired.add(admission);
                    }
                }
            }
        }
        if (expired != null) {
            for (GenerationAdmission<?> admission : expired) {
                // Queued requests hold no generation permit, so they can be failed directly.
                admission.completion.completeExceptionally(unreferencedCancellation(admission.position));
            }
            // The queue changed, so the pump is tried again.
            pumpGenerationAdmissions();
        }
    }

    @Nullable
    public ResidentCube getReferencedResidentOrNull(CubePos position) {
        // Referenced means ticketed and loaded. An unreferenced cube that is still present is not
        // returned.
        return referencedResidents.get(Objects.requireNonNull(position, "position"));
    }

    public Optional<ResidentCube> getIfReferencedResident(CubePos position) {
        return Optional.ofNullable(getReferencedResidentOrNull(position));
    }

    public boolean isReferencedResident(CubePos position) {
        return referencedResidents.containsKey(Objects.requireNonNull(position, "position"));
    }

    /** True when the referenced resident at this position reports itself as runtime-published. */
    public boolean isRuntimePublishedResident(CubePos position) {
        ResidentCube resident = referencedResidents.get(Objects.requireNonNull(position, "position"));
        // False both for unreferenced positions and for referenced residents that are not
        // runtime-published.
        return resident != null && resident.isRuntimePublished();
    }

    public int referencedCubeCount() {
        synchronized (ticketLock) {
            // Counts positions with tickets, including ones whose cube has not loaded yet.
            return ticketCounts.size();
        }
    }

    public boolean hasQueuedGenerations() {
        synchronized (generationAdmissionLock) {
            // Counts queued admissions only, not started ones.
            return !queuedGenerations.isEmpty();
        }
    }

    /** Returns the resident only if its load or generation already completed successfully. */
    public Optional<ResidentCube> getIfLoaded(CubePos position) {
        // Unfinished, failed and cancelled futures all read as absent.
        CompletableFuture<ResidentCube> future = cubes.get(Objects.requireNonNull(position, "position"));
        if (future == null || !future.isDone() || future.isCompletedExceptionally() || future.isCancelled()) {
            return Optional.empty();
        }
        return Optional.ofNullable(future.getNow(null));
    }

    public boolean isResident(CubePos position) {
        return getIfLoaded(position).isPresent();
    }

    PalettedContainerFactory containerFactory() {
        return containerFactory;
    }

    /** Reads the stored cube without making it resident; I/O failures propagate. */
    public Optional<StoredCube> loadPersisted(CubePos position) throws IOException {
        // Reads straight from persistence on the caller's thread, with no plan check.
        return persistence.load(Objects.requireNonNull(position, "position"));
    }

    public boolean isPersistedOnDisk(CubePos position) {
        // The disk store checks file existence; the interface default answers false.
        return persistence.exists(Objects.requireNonNull(position, "position"));
    }

    @Nullable
    public CompletableFuture<ResidentCube> inFlightCube(CubePos position) {
        CompletableFuture<ResidentCube> future = cubes.get(Objects.requireNonNull(position, "position"));
        // Unlike getIfLoaded, this also returns unfinished futures as well as finished successful
        // ones.
        return future == null || future.isCompletedExceptionally() || future.isCancelled() ? null : future;
    }

    public int allocatedCubeCount() {
        // Counts every future, including ones still loading or generating.
        return cubes.size();
    }

    public CompletableFuture<CubeWithLightV2Payload> payloadSnapshot(CubePos position) {
        // May start a background load or generation; registryAccess() is null without a level.
        return getOrGenerate(position).thenApply(cube -> cube.payloadSnapshot(registryAccess()));
    }

    public Optional<CubeWithLightV2Payload> loadedPayloadSnapshot(CubePos position) {
        // Never starts a load.
        return getIfLoaded(position).map(cube -> cube.payloadSnapshot(registryAccess()));
    }

    DecorationSliceImport importCompatibilityDecorationSlice(CubePos position,
            LevelChunkSection source, int minLocalY, int maxLocalY,
            List<StoredBlockEntity> blockEntities, List<StoredTick> blockTicks,
            List<StoredTick> fluidTicks, short[] postProcessing,
            byte @Nullable [] skyLight, byte @Nullable [] blockLight) {
        // Only referenced residents accept decoration slices; any other position gets REJECTED.
        requireServerThread();
        ResidentCube cube = getReferencedResidentOrNull(Objects.requireNonNull(position, "position"));
        if (cube == null) {
            return DecorationSliceImport.REJECTED;
        }
        DecorationSliceImport imported = cube.importGeneratedDecorationSlice(source,
                minLocalY, maxLocalY, blockEntities, blockTicks, fluidTicks, postProcessing,
                skyLight, blockLight, registryAccess());
        if (!imported.accepted()) {
            return imported;
        }
        if (level != null) {
            // Activation needs a live level; the save below still happens without one.
            cube.activateBlockEntities(level);
        }
        if (cube.isDirty()) {
            save(cube);
        }
        return imported;
    }

    /** Returns the loaded resident, or loads or generates it and waits. */
    public ResidentCube demandResidentForSynchronousWrite(CubePos position) {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        // Fast path: an already loaded cube is returned without any wait.
        ResidentCube materialised = getIfLoaded(requiredPosition).orElse(null);
        if (materialised != null) {
            return materialised;
        }
        // Otherwise the request is urgent and the caller blocks. On the server thread the wait
        // keeps draining queued completions.
        return await(requiredPosition);
    }

    /**
     * Synchronous read that never starts a generation. Without an in-flight request it probes the
     * store on the load executor and returns {@code null} when no compatible stored cube exists.
     * Failed or incompatible demands are logged and also yield {@code null}.
     */
    @Nullable
    public ResidentCube demandStoredResidentForSynchronousRead(CubePos position) {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        try {
            // An existing future is used as it is, even if it is generating.
            CompletableFuture<ResidentCube> existing = cubes.get(requiredPosition);
            if (existing == null) {
                CompletableFuture<Optional<StoredCube>> probe =
                        CompletableFuture.supplyAsync(() -> load(requiredPosition), loadExecutor);
                StoredCube stored = awaitCompletion(probe).orElse(null);
                // shouldRegenerate runs here on the caller's thread, so an incompatible player
                // cube throws CubeDataCompatibilityException directly. A passing position is read
                // from the store again by the urgent request below.
                if (stored == null || shouldRegenerate(stored, terrainPlans.resolve(requiredPosition))) {
                    return null;
                }
                existing = getOrGenerateForSynchronousAccess(requiredPosition);
            } else if (!existing.isDone()) {
                // Joining an unfinished request promotes it before waiting.
                promoteGeneration(requiredPosition);
            }
            return awaitCompletion(existing);
        } catch (CompletionException | CancellationException failure) {
            // join throws CompletionException for failed loads and CancellationException for
            // cancelled ones; both hide the cube.
            Mc3.LOGGER.warn("Hiding cube {} from a synchronous read: its demand failed",
                    requiredPosition, failure);
            return null;
        } catch (CubeDataCompatibilityException failure) {
            Mc3.LOGGER.warn("Hiding incompatible cube {} from a synchronous read",
                    requiredPosition, failure);
            return null;
        }
    }

    public BlockState getBlockState(CubePos position, int localX, int localY, int localZ) {
        // Every accessor below waits through await, which requests urgently and blocks until the
        // cube is loaded.
        return await(position).getBlockState(localX, localY, localZ);
    }

    public FluidState getFluidState(CubePos position, int localX, int localY, int localZ) {
        return await(position).getFluidState(localX, localY, localZ);
    }

    public BlockState setBlockState(CubePos position, int localX, int localY, int localZ,
            BlockState state) {
        // A save is scheduled only when the cube reports itself dirty afterwards.
        ResidentCube cube = await(position);
        BlockState previous = cube.setBlockState(localX, localY, localZ, state);
        if (cube.isDirty()) {
            save(cube);
        }
        return previous;
    }

    @Nullable
    public BlockEntity getBlockEntity(CubePos position, int localX, int localY, int localZ, boolean create) {
        // The level is checked before waiting, so this misuse fails without loading anything.
        ServerLevel serverLevel = requireLiveLevel();
        ResidentCube cube = await(position);
        BlockEntity blockEntity = cube.getBlockEntity(localX, localY, localZ, serverLevel, create);
        if (cube.isDirty()) {
            save(cube);
        }
        return blockEntity;
    }

    public boolean setBlockEntity(CubePos position, int localX, int localY, int localZ,
            BlockEntity blockEntity) {
        ResidentCube cube = await(position);
        // Installing needs a live level; a successful install always triggers a save.
        boolean installed = cube.setBlockEntity(localX, localY, localZ, blockEntity, requireLiveLevel());
        if (installed) {
            save(cube);
        }
        return installed;
    }

    public boolean removeBlockEntity(CubePos position, int localX, int localY, int localZ) {
        ResidentCube cube = await(position);
        // A removal always triggers a save; a miss does not.
        boolean removed = cube.removeBlockEntity(localX, localY, localZ);
        if (removed) {
            save(cube);
        }
        return removed;
    }

    public boolean updateBlockEntityState(CubePos position, int localX, int localY, int localZ,
            BlockState state) {
        ResidentCube cube = await(position);
        // Only a reported update triggers a save.
        boolean updated = cube.updateBlockEntityState(localX, localY, localZ, state);
        if (updated) {
            save(cube);
        }
        return updated;
    }

    public boolean markBlockEntityDirty(CubePos position, int localX, int localY, int localZ) {
        ResidentCube cube = await(position);
        // Only a reported mark triggers a save.
        boolean marked = cube.markBlockEntityDirty(localX, localY, localZ);
        if (marked) {
            save(cube);
        }
        return marked;
    }

    public CompletableFuture<Void> markDirty(ResidentCube cube) {
        // Forces a save even if the content did not change.
        requireOwned(cube);
        cube.markDirty();
        return save(cube);
    }

    public CompletableFuture<Void> save(ResidentCube cube) {
        // requireOwned rejects any cube that is not the currently loaded instance, such as one
        // evicted and then reloaded.
        requireOwned(cube);
        return scheduleSave(cube);
    }

    private CompletableFuture<Void> scheduleSave(ResidentCube cube) {
        // An unfinished save for the same position absorbs the request; otherwise a new one starts.
        SaveOperation created;
        // Example: while a write for p is running, three more save calls raise requestedVersion
        // from 1 to 4 and return the same future. After the write the version mismatch forces
        // another cycle, and the future completes only after a cycle in which nothing new arrived.
        synchronized (saveLock) {
            SaveOperation existing = saves.get(cube.position());
            if (existing != null && !existing.completion.isDone()) {
                existing.requestedVersion++;
                return existing.completion;
            }
            created = new SaveOperation();
            saves.put(cube.position(), created);
            // The listener is attached before the first cycle, so it sees every outcome. A failed
            // operation stays in saves until a newer save replaces it, which blocks eviction in
            // between.
            created.completion.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    Mc3.LOGGER.error("Failed to persist cube {}; it remains resident and dirty",
                            cube.position(), unwrap(failure));
                } else {
                    // After a successful save the windowed mirror is refreshed and the pending
                    // eviction is retried.
                    refreshWindowedMirror(cube);
                    attemptPendingEviction(cube.position());
                }
            });
        }
        try {
            // The first cycle runs on the caller's thread up to the point where the write is
            // handed to the save executor.
            saveUntilClean(cube, created);
        } catch (Throwable failure) {
            created.completion.completeExceptionally(failure);
        }
        return created.completion;
    }

    // ------------------------------------------------------------------
    // Engine light refresh: copies the light engine's layers into the resident and saves it
    // when they changed.
    // ------------------------------------------------------------------

    /**
     * Queues one light refresh per position on the main-thread completion queue. Ignored when no
     * engine-light source is wired or the repository is closed.
     */
    public void enqueueEngineLightRefresh(CubePos position) {
        // Checks closed without the lifecycle lock, so a request arriving during close may still
        // queue a refresh.
        Objects.requireNonNull(position, "position");
        if (engineLight == null || closed) {
            return;
        }
        // The set add removes duplicates: many requests before the queue drains give one run.
        if (pendingLightRefreshes.add(position)) {
            enqueueMainThreadCompletion(() -> runEngineLightRefresh(position));
        }
    }

    private void runEngineLightRefresh(CubePos position) {
        // Removed first, so a request made while this refresh runs queues another pass.
        pendingLightRefreshes.remove(position);
        EngineLightSource source = engineLight;
        ResidentCube resident = getIfLoaded(position).orElse(null);
        if (source != null) {
            if (resident != null) {
                // Each layer may be null, and refreshEngineLight receives that as given.
                byte[] sky = source.layer(position, LightLayer.SKY);
                byte[] block = source.layer(position, LightLayer.BLOCK);
                // Counts every pass that found a loaded resident, changed or not.
                engineLightRefreshes.incrementAndGet();
                // Bit 1: sky layer changed; bit 2: block layer changed. Only count and save if the
                // resident is still the loaded one.
                int changed = resident.refreshEngineLight(sky, block);
                // The changes are counted and saved only if the resident is still the loaded one.
                // Example: changed = 3 raises both counters, while changed = 2 raises only the
                // block counter.
                if (changed != 0 && getIfLoaded(position).orElse(null) == resident) {
                    if ((changed & 1) != 0) {
                        engineLightSkyRewrites.incrementAndGet();
                    }
                    if ((changed & 2) != 0) {
                        engineLightBlockRewrites.incrementAndGet();
                    }
                    save(resident);
                }
            } else {
                // A position that is not loaded gets a store-only load and is refreshed after it
                // is installed.
                beginNonResidentEngineLightRefresh(position);
            }
        }
        // A pending eviction may have been held back by this refresh.
        attemptPendingEviction(position);
    }

    /** Cumulative count of refresh passes that found a loaded resident. */
    public long engineLightRefreshCount() {
        // Counters only grow and are never reset, even by close.
        return engineLightRefreshes.get();
    }

    /** Cumulative count of refresh passes that rewrote the resident's sky layer. */
    public long engineLightSkyRewriteCount() {
        return engineLightSkyRewrites.get();
    }

    /** Cumulative count of refresh passes that rewrote the resident's block layer. */
    public long engineLightBlockRewriteCount() {
        return engineLightBlockRewrites.get();
    }

    private void beginNonResidentEngineLightRefresh(CubePos position) {
        // Checks closed without the lifecycle lock, as enqueueEngineLightRefresh does.
        if (closed) {
            return;
        }
        // A load or generation is in flight; retry the refresh once it completes.
        CompletableFuture<ResidentCube> inFlight = cubes.get(position);
        // A load or generation is in flight, so the refresh retries after it finishes, whatever
        // the outcome.
        if (inFlight != null) {
            inFlight.whenComplete((cube, failure) -> enqueueEngineLightRefresh(position));
            return;
        }
        // The pending-load set keeps a second refresh from starting a second store read.
        if (!pendingNonResidentLightLoads.add(position)) {
            return;
        }
        // Same store and plan checks as a normal load, but a missing or stale cube is skipped,
        // never generated.
        CompletableFuture.supplyAsync(() -> {
            StoredCube stored = load(position).orElse(null);
            if (stored == null || shouldRegenerate(stored, terrainPlans.resolve(position))) {
                return null;
            }
            try {
                return ResidentCube.loaded(stored, stored.decodeSection(containerFactory));
            } catch (IOException failure) {
                // Wrapped so supplyAsync fails the future; unwrap removes the wrapper again when
                // logging.
                throw new CompletionException(failure);
            }
        }, loadExecutor).whenComplete((cube, failure) -> {
            // Removed on every outcome so a later refresh can try again.
            pendingNonResidentLightLoads.remove(position);
            if (failure != null) {
                Mc3.LOGGER.error("Failed to load persisted cube {} for a runtime light refresh",
                        position, unwrap(failure));
                return;
            }
            if (cube == null || closed) {
                return;
            }
            CompletableFuture<ResidentCube> created = new CompletableFuture<>();
            // A normal request may have raced in; the refresh then defers to that future.
            CompletableFuture<ResidentCube> raced = cubes.putIfAbsent(position, created);
            if (raced != null) {
                raced.whenComplete((loaded, loadFailure) -> enqueueEngineLightRefresh(position));
                return;
            }
            // Installed already completed, so getIfLoaded sees it at once.
            created.complete(cube);
            boolean activateBlockEntities = false;
            synchronized (ticketLock) {
                // The entry is handled only if it is still installed; a referenced position
                // publishes it, any other becomes an eviction candidate.
                if (cubes.get(position) == created) {
                    if (ticketCounts.getOrDefault(position, 0) > 0) {
                        referencedResidents.put(position, cube);
                        activateBlockEntities = true;
                    } else {
                        // Unreferenced: make it an eviction candidate like any other load.
                        pendingEvictions.add(position);
                    }
                }
            }
            if (activateBlockEntities) {
                scheduleReferencedBlockEntityActivation(position, cube);
            }
            // The next run finds the resident, copies the light, saves if anything changed, and
            // then retries the pending eviction.
            enqueueEngineLightRefresh(position);
        });
    }

    private void refreshWindowedMirror(ResidentCube cube) {
        // Skipped without a level, while stopping, when the windowedColumnSections config is off,
        // or when the cube is no longer the referenced resident.
        if (level == null || stopping || !Mc3Config.get().windowedColumnSections
                || getReferencedResidentOrNull(cube.position()) != cube) {
            return;
        }
        ServerLevel serverLevel = level;
        try {
            // Installed on the server thread after a second identity check, since the cube may
            // have been released since this save finished.
            serverLevel.getServer().execute(() -> {
                if (getReferencedResidentOrNull(cube.position()) == cube) {
                    WindowedColumnSections.installForResident(serverLevel, cube.position(), cube);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The server no longer accepts tasks.
        }
    }

    // ------------------------------------------------------------------
    // Eviction / maintenance
    // ------------------------------------------------------------------

    /**
     * Removes the cube only if it is unreferenced, loaded, clean, not being saved and has no
     * pending light refresh.
     */
    public boolean evict(CubePos position) {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        // Unlike attemptPendingEviction, this never waits or reschedules; any obstacle simply
        // returns false.
        if (referenceCount(requiredPosition) != 0) {
            return false;
        }
        CompletableFuture<ResidentCube> future = cubes.get(requiredPosition);
        // Any save operation present, even a finished or failed one, keeps the cube.
        if (future == null || !future.isDone() || saves.containsKey(requiredPosition)) {
            return false;
        }
        ResidentCube cube = getIfLoaded(requiredPosition).orElse(null);
        if (cube == null || cube.isDirty() || pendingLightRefreshes.contains(requiredPosition)) {
            return false;
        }
        // Called after the cheap checks and before the locked recheck.
        evictionRetirementProbe.beforeFinalRemoval(requiredPosition);
        // Recheck the ticket count under the lock before removal.
        synchronized (ticketLock) {
            if (ticketCounts.getOrDefault(requiredPosition, 0) != 0) {
                return false;
            }
            // Conditional remove on identity, so a future replaced since the read is never
            // removed.
            boolean removed = cubes.remove(requiredPosition, future);
            if (removed) {
                notifyCubeEvicted(requiredPosition);
            }
            return removed;
        }
    }

    public CompletableFuture<Void> flush() {
        synchronized (lifecycleLock) {
            // Started under lifecycleLock, so close cannot set closed between the open check and
            // the snapshot.
            requireOpen();
            return batchedFlush(flushSnapshot());
        }
    }

    /**
     * Wraps a flush wave in a persistence durability batch; a failure ending the batch is
     * reported, or suppressed into the wave's own failure.
     */
    private CompletableFuture<Void> batchedFlush(CompletableFuture<Void> wave) {
        // The batch ends once the wave settles, whatever its outcome.
        persistence.beginDurabilityBatch();
        return wave.handle((ignored, failure) -> {
            Throwable batchFailure = null;
            try {
                persistence.endDurabilityBatch();
            } catch (IOException e) {
                batchFailure = e;
            }
            // Examples: wave succeeds and end fails gives the end failure. Both fail gives the
            // wave failure with the end failure suppressed. Only the wave fails gives its failure,
            // wrapped in CompletionException unless it already is one.
            if (failure == null && batchFailure != null) {
                throw new CompletionException(batchFailure);
            }
            if (failure != null) {
                if (batchFailure != null) {
                    failure.addSuppressed(batchFailure);
                }
                if (failure instanceof CompletionException completion) {
                    throw completion;
                }
                throw new CompletionException(failure);
            }
            return null;
        });
    }

    /** Flushes and shuts the repository down. Idempotent. */
    @Override
    public void close() {
        // closed is set first under the lock, so later requests and flushes throw while this close
        // finishes.
        synchronized (lifecycleLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Block entities are deactivated before the final flush.
        deactivateLoadedBlockEntities();
        // Queued main-thread work runs now; closure-aware completions see closed and return.
        drainAllMainThreadCompletions();
        // New requests are rejected from here on, so this flush covers all remaining work.
        CompletableFuture<Void> flush = batchedFlush(flushSnapshot());
        try {
            // With closed set, a wait on the server thread uses the full drain.
            awaitCompletion(flush);
        } finally {
            drainAllMainThreadCompletions();
            // Executors are shut down only after the flush; shutdown still lets already submitted
            // tasks finish.
            for (ExecutorService executor : ownedExecutors) {
                executor.shutdown();
            }
            synchronized (ticketLock) {
                // In-flight futures are dropped from the maps below but not completed or cancelled
                // here.
                ticketCounts.clear();
                zeroTicketGenerationPositions.clear();
                pendingEvictions.clear();
                referencedResidents.clear();
            }
            pendingLightRefreshes.clear();
            pendingNonResidentLightLoads.clear();
            // Drops every column pin in one call instead of pairing releases.
            columnResidency.releaseAll();
            cubes.clear();
            saves.clear();
            terminalFailures.clear();
        }
    }

    private void deactivateLoadedBlockEntities() {
        // Without a level no block entity was ever activated, so there is nothing to undo.
        if (level == null) {
            return;
        }
        // Finished successful residents are deactivated whether they are referenced or not.
        for (CompletableFuture<ResidentCube> residentFuture : cubes.values()) {
            if (!residentFuture.isDone() || residentFuture.isCompletedExceptionally()
                    || residentFuture.isCancelled()) {
                continue;
            }
            ResidentCube resident = residentFuture.getNow(null);
            if (resident != null) {
                resident.deactivateBlockEntities();
            }
        }
    }

    void enqueueMainThreadCompletion(Runnable completion) {
        // No executor runs this queue; the drain methods do.
        mainThreadCompletions.add(Objects.requireNonNull(completion, "completion"));
    }

    /** Runs queued main-thread completions within the default time budget. */
    public void drainMainThreadCompletions() {
        // The budget is 4 ms, measured with System.nanoTime.
        drainMainThreadCompletions(MAIN_THREAD_COMPLETION_BUDGET_NANOS, System::nanoTime);
    }

    /**
     * Runs queued completions in order, stopping once at least the minimum number has run and the
     * budget is spent.
     */
    void drainMainThreadCompletions(long budgetNanos, LongSupplier nanoTime) {
        // Example: if each completion takes 2 ms, the check after the fourth sees 8 ms elapsed and
        // stops. If each takes 0.1 ms, about forty run before 4 ms pass. A single slow item can
        // overrun the budget, since the clock is read only after each item.
        long started = nanoTime.getAsLong();
        int drained = 0;
        Runnable completion;
        while ((completion = mainThreadCompletions.poll()) != null) {
            runCompletionQuietly(completion);
            if (++drained >= MAIN_THREAD_COMPLETION_MINIMUM_DRAIN
                    && nanoTime.getAsLong() - started >= budgetNanos) {
                return;
            }
        }
    }

    private void drainAllMainThreadCompletions() {
        // Runs until the queue is empty, including work that the completions themselves add.
        Runnable completion;
        while ((completion = mainThreadCompletions.poll()) != null) {
            runCompletionQuietly(completion);
        }
    }

    private static void runCompletionQuietly(Runnable completion) {
        // A failing completion is logged and the drain goes on with the next one.
        try {
            completion.run();
        } catch (Throwable failure) {
            Mc3.LOGGER.error("Queued cube completion work failed", failure);
        }
    }

    int queuedMainThreadCompletionCount() {
        // Snapshot size of a concurrent queue.
        return mainThreadCompletions.size();
    }

    private void attemptPendingEviction(CubePos position) {
        // Several checks can stop the eviction; any step that must wait re-calls this method from
        // a completion callback instead of blocking.
        synchronized (ticketLock) {
            if (!pendingEvictions.contains(position)) {
                return;
            }
            // A ticket has returned, so the pending eviction is dropped.
            if (ticketCounts.getOrDefault(position, 0) != 0) {
                pendingEvictions.remove(position);
                return;
            }
        }
        CompletableFuture<ResidentCube> residentFuture = cubes.get(position);
        if (residentFuture == null) {
            clearPendingEviction(position);
            return;
        }
        if (!residentFuture.isDone()) {
            // Re-armed on completion whatever the outcome.
            residentFuture.whenComplete((ignored, failure) -> attemptPendingEviction(position));
            return;
        }
        // A failed or cancelled entry is removed here if it is still installed.
        if (residentFuture.isCompletedExceptionally() || residentFuture.isCancelled()) {
            cubes.remove(position, residentFuture);
            clearPendingEviction(position);
            return;
        }
        ResidentCube cube = residentFuture.getNow(null);
        if (cube == null) {
            clearPendingEviction(position);
            return;
        }
        CompletableFuture<Void> saveFuture = Optional.ofNullable(saves.get(position))
                .map(operation -> operation.completion)
                .orElse(null);
        // Waits for the save, but retries only if it succeeds.
        if (saveFuture != null && !saveFuture.isDone()) {
            saveFuture.whenComplete((ignored, failure) -> {
                if (failure == null) {
                    attemptPendingEviction(position);
                }
            });
            return;
        }
        // A failed save stops the eviction; the cube stays resident until a later successful save
        // retries it.
        if (saveFuture != null && saveFuture.isCompletedExceptionally()) {
            return;
        }
        // The queued light refresh retries the eviction when it runs.
        if (pendingLightRefreshes.contains(position)) {
            // The refresh will retry when it runs.
            return;
        }
        if (cube.isDirty()) {
            // A dirty cube is saved first; a successful save retries the eviction.
            save(cube).whenComplete((ignored, failure) -> {
                if (failure == null) {
                    attemptPendingEviction(position);
                }
            });
            return;
        }
        // Called after all waiting conditions cleared and before the final locked recheck.
        evictionRetirementProbe.beforeFinalRemoval(position);
        // Recheck under the lock: a new ticket may have arrived meanwhile.
        synchronized (ticketLock) {
            // Another path, such as retain or an earlier eviction, already handled the position.
            if (!pendingEvictions.contains(position)) {
                return;
            }
            if (ticketCounts.getOrDefault(position, 0) != 0) {
                pendingEvictions.remove(position);
                return;
            }
            // Conditional remove on identity; the pending mark is cleared only when this call
            // removed the cube.
            if (cubes.remove(position, residentFuture)) {
                pendingEvictions.remove(position);
                notifyCubeEvicted(position);
            }
        }
    }

    private void notifyCubeEvicted(CubePos position) {
        // Only a live level has windowed sections to notify.
        if (level != null) {
            WindowedColumnSections.onCubeEvicted(level, position);
        }
    }

    private void clearPendingEviction(CubePos position) {
        synchronized (ticketLock) {
            // The mark stays if a ticket has come back.
            if (ticketCounts.getOrDefault(position, 0) == 0) {
                pendingEvictions.remove(position);
            }
        }
    }

    // ------------------------------------------------------------------
    // Internal load/generation
    // ------------------------------------------------------------------

    private CompletableFuture<ResidentCube> beginLoadOrGeneration(CubePos position, boolean urgent) {
        // The store read runs on loadExecutor; the plan is resolved afterwards on whichever thread
        // finishes the read.
        return CompletableFuture.supplyAsync(() -> load(position), loadExecutor)
                .thenCompose(loaded -> {
                    TerrainPlan terrainPlan = terrainPlans.resolve(position);
                    // shouldRegenerate may throw CubeDataCompatibilityException, which fails the
                    // future and makes the failure terminal for the position.
                    if (loaded.isPresent() && !shouldRegenerate(loaded.orElseThrow(), terrainPlan)) {
                        StoredCube stored = loaded.orElseThrow();
                        try {
                            // A decode error fails the future without touching the store; the next
                            // request tries again.
                            ResidentCube cube = ResidentCube.loaded(stored,
                                    stored.decodeSection(containerFactory));
                            return CompletableFuture.completedFuture(cube);
                        } catch (IOException failure) {
                            return CompletableFuture.failedFuture(failure);
                        }
                    }
                    // Full generation takes precedence whenever it is wired; the carvers-only
                    // branch then runs only without it.
                    if (fullGeneration != null) {
                        return generateFullWithAdmission(position, urgent).thenApply(result -> {
                            // The output is checked three times over: position, status and
                            // configured kind must all match the request and the plan.
                            if (!position.equals(result.position())) {
                                throw new CompletionException(new IllegalStateException(
                                        "Full cube generator returned " + result.position()
                                                + " for request " + position));
                            }
                            if (result.status() != terrainPlan.status()) {
                                throw new CompletionException(new IllegalStateException(
                                        "Full cube generator returned status "
                                                + result.status().getName() + " for " + position
                                                + "; expected " + terrainPlan.status().getName()));
                            }
                            // Example: a cube crossed by no layer has a generated-gap plan, so a
                            // result marked configured is rejected here.
                            boolean expectedConfigured = terrainPlan.provenance().kind()
                                    == CubeTerrainProvenance.Kind.GENERATED_TERRAIN;
                            if (result.isConfigured() != expectedConfigured) {
                                throw new CompletionException(new IllegalStateException(
                                        "Full cube generator classified " + position + " as "
                                                + (result.isConfigured() ? "configured terrain" : "configured gap")
                                                + ", but the current terrain plan classified it as "
                                                + (expectedConfigured ? "configured terrain"
                                                : "configured gap")));
                            }
                            // The resident records the current game time as its creation time.
                            return ResidentCube.generatedFull(result, terrainPlan.provenance(),
                                    gameTime.getAsLong());
                        });
                    }
                    return generateWithAdmission(position, urgent).thenApply(result -> {
                        if (!position.equals(result.position())) {
                            throw new CompletionException(new IllegalStateException(
                                    "Cube generator returned " + result.position()
                                            + " for request " + position));
                        }
                        if (result.status() != terrainPlan.status()) {
                            throw new CompletionException(new IllegalStateException(
                                    "Cube generator returned status " + result.status().getName()
                                            + " for " + position + "; expected "
                                            + terrainPlan.status().getName()));
                        }
                        boolean expectedConfigured = terrainPlan.provenance().kind()
                                == CubeTerrainProvenance.Kind.GENERATED_TERRAIN;
                        if (result.isConfigured() != expectedConfigured) {
                            throw new CompletionException(new IllegalStateException(
                                    "Cube generator classified " + position + " as "
                                            + (result.isConfigured() ? "configured terrain" : "configured gap")
                                            + ", but the current terrain plan classified it as "
                                            + (expectedConfigured ? "configured terrain" : "configured gap")));
                        }
                        return ResidentCube.generated(result, terrainPlan.provenance(), gameTime.getAsLong());
                    });
                });
    }

    private CompletionStage<LayeredChunkGenerator.GeneratedFullCube> generateFullWithAdmission(
            CubePos position, boolean urgent) {
        // beginLoadOrGeneration only calls this when fullGeneration is set.
        FullCubeGeneration gen = fullGeneration;
        if (gen == null) {
            throw new IllegalStateException("Full generation requested without a fullGeneration function");
        }
        // Column key 0 is passed when not sliceable and is then never read, because
        // columnSliceable is false.
        return admitGeneration(position, urgent, gen::generate,
                fullColumnSliceable, fullColumnSliceable
                        ? new ChunkPos(position.x(), position.z()).pack() : 0L);
    }

    private CompletionStage<LayeredChunkGenerator.GeneratedNoiseCube> generateWithAdmission(
            CubePos position, boolean urgent) {
        // Carvers-only admissions never ride on a column.
        return admitGeneration(position, urgent, generation::generate, false, 0L);
    }

    /**
     * Queues a generation (urgent ones first) or, when its position was already released with no
     * ticket left, cancels it immediately.
     */
    private <T> CompletionStage<T> admitGeneration(CubePos position, boolean urgent,
            AdmittedGeneration<T> generation, boolean columnSliceable, long columnKey) {
        boolean cancelUnreferenced;
        GenerationAdmission<T> admission;
        synchronized (ticketLock) {
            synchronized (generationAdmissionLock) {
                // A promotion requested before this admission existed is picked up here.
                boolean admittedUrgently = urgent || urgentGenerationPositions.remove(position);
                // Example: a background request whose last ticket left before the store read
                // finished arrives with count 0 and a zero-ticket mark. It fails with
                // CancellationException and is never queued. An urgent request is queued either
                // way.
                cancelUnreferenced = !admittedUrgently
                        && ticketCounts.getOrDefault(position, 0) == 0
                        && zeroTicketGenerationPositions.contains(position);
                admission = new GenerationAdmission<T>(position, admittedUrgently, generation,
                        columnSliceable, columnKey);
                if (!cancelUnreferenced) {
                    if (admittedUrgently) {
                        // Urgent admissions go to the front, so the pump always considers them
                        // before any background entry.
                        queuedGenerations.addFirst(admission);
                    } else {
                        queuedGenerations.addLast(admission);
                    }
                }
            }
        }
        if (cancelUnreferenced) {
            // completed is set first, so completeGenerationAdmission cannot alter counters for
            // this never-started admission.
            admission.completed = true;
            admission.completion.completeExceptionally(unreferencedCancellation(position));
            return admission.completion;
        }
        // The pump may start this admission on the current thread.
        pumpGenerationAdmissions();
        return admission.completion;
    }

    private void clearZeroTicketGenerationPosition(CubePos position) {
        synchronized (ticketLock) {
            zeroTicketGenerationPositions.remove(position);
        }
    }

    private static CancellationException unreferencedCancellation(CubePos position) {
        // A CancellationException is not a terminal failure, so the next request for the position
        // tries again.
        return new CancellationException(
                "Cube generation was abandoned after its final tracking ticket left " + position);
    }

    private void promoteGeneration(CubePos position) {
        // If no admission is queued yet, remember the urgency for admitGeneration.
        synchronized (generationAdmissionLock) {
            boolean found = false;
            Iterator<GenerationAdmission<?>> iterator = queuedGenerations.iterator();
            while (iterator.hasNext()) {
                GenerationAdmission<?> admission = iterator.next();
                if (!admission.position.equals(position)) {
                    continue;
                }
                found = true;
                // An admission that is already urgent keeps its place.
                if (!admission.urgent) {
                    iterator.remove();
                    admission.urgent = true;
                    queuedGenerations.addFirst(admission);
                }
                urgentGenerationPositions.remove(position);
                break;
            }
            if (!found) {
                // Remembered until admitGeneration picks it up or the request completes.
                urgentGenerationPositions.add(position);
            }
        }
        // The queue order may have changed, so the pump is tried again.
        pumpGenerationAdmissions();
    }

    private void clearGenerationUrgency(CubePos position) {
        synchronized (generationAdmissionLock) {
            urgentGenerationPositions.remove(position);
        }
    }

    private void pumpGenerationAdmissions() {
        synchronized (generationAdmissionLock) {
            // Only one caller drains the queue at a time.
            if (generationPumpRunning) {
                return;
            }
            generationPumpRunning = true;
        }
        while (true) {
            GenerationAdmission<?> admission;
            synchronized (generationAdmissionLock) {
                // Emptiness is checked and the flag cleared in one locked step. Work queued by
                // another thread is therefore either seen by this loop or started by that thread's
                // own pump call.
                if (queuedGenerations.isEmpty()) {
                    generationPumpRunning = false;
                    return;
                }
                // Cubes of a column already being generated start without taking a permit.
                admission = removeNextColumnFreeRider();
                if (admission == null) {
                    GenerationAdmission<?> candidate = queuedGenerations.getFirst();
                    // Example with limits 4 and 5: with four background generations running, a
                    // background head waits, while an urgent head starts as the fifth.
                    boolean permitAvailable = candidate.urgent
                            ? activeGenerations < maxActiveGenerations
                            : activeBackgroundGenerations < maxBackgroundGenerations
                                    && activeGenerations < maxActiveGenerations;
                    // A blocked head stops the pump even if a later entry could start; since
                    // urgent entries are kept at the front, a blocked head means no urgent entry
                    // can start either.
                    if (!permitAvailable) {
                        generationPumpRunning = false;
                        return;
                    }
                    admission = queuedGenerations.removeFirst();
                    activeGenerations++;
                    if (!admission.urgent) {
                        activeBackgroundGenerations++;
                    }
                }
                // Free riders raise the column count too, since completion always lowers it.
                if (admission.columnSliceable) {
                    activeFullGenerationColumns.merge(admission.columnKey, 1, Integer::sum);
                }
            }
            // Started outside the lock. If the stage completes on this thread,
            // completeGenerationAdmission calls the pump, which returns at once because this loop
            // still runs; the loop then continues.
            startGenerationAdmission(admission);
        }
    }

    /** Removes the oldest queued admission whose column is already being generated. */
    @Nullable
    private GenerationAdmission<?> removeNextColumnFreeRider() {
        // Scans from the front, so the first match is urgent if any urgent entry qualifies.
        Iterator<GenerationAdmission<?>> iterator = queuedGenerations.iterator();
        while (iterator.hasNext()) {
            GenerationAdmission<?> admission = iterator.next();
            if (admission.columnSliceable
                    && activeFullGenerationColumns.getOrDefault(admission.columnKey, 0) > 0) {
                iterator.remove();
                // A free rider holds no permit, so completion must not give one back.
                admission.freeRider = true;
                return admission;
            }
        }
        return null;
    }

    private <T> void startGenerationAdmission(GenerationAdmission<T> admission) {
        try {
            // A null stage is treated as a failure.
            CompletionStage<T> generated = Objects.requireNonNull(admission.generation.generate(admission.position),
                    "Cube generation returned a null stage for " + admission.position);
            generated.whenComplete((result, failure) ->
                    completeGenerationAdmission(admission, result, failure));
        } catch (Throwable failure) {
            // A synchronous throw completes the admission as a failure, which gives back its
            // permit.
            completeGenerationAdmission(admission, null, failure);
        }
    }

    private <T> void completeGenerationAdmission(GenerationAdmission<T> admission,
            @Nullable T result, @Nullable Throwable failure) {
        synchronized (generationAdmissionLock) {
            // Guards against completing twice, for example after a cancelled admission was marked
            // completed.
            if (admission.completed) {
                return;
            }
            admission.completed = true;
            // Lowered for free riders too, matching the raise in the pump.
            if (admission.columnSliceable) {
                Integer columnHolds = activeFullGenerationColumns.get(admission.columnKey);
                if (columnHolds == null || columnHolds <= 0) {
                    throw new IllegalStateException("Full column generation admission underflow");
                }
                if (columnHolds == 1) {
                    activeFullGenerationColumns.remove(admission.columnKey);
                } else {
                    activeFullGenerationColumns.put(admission.columnKey, columnHolds - 1);
                }
            }
            if (!admission.freeRider) {
                // Free riders skip the permit bookkeeping.
                if (activeGenerations <= 0) {
                    throw new IllegalStateException("Cube generation admission underflow");
                }
                activeGenerations--;
                if (!admission.urgent) {
                    if (activeBackgroundGenerations <= 0) {
                        throw new IllegalStateException("Background cube generation admission underflow");
                    }
                    activeBackgroundGenerations--;
                }
            }
        }
        // The future is completed outside the lock, so its callbacks never run under
        // generationAdmissionLock.
        if (failure != null) {
            admission.completion.completeExceptionally(unwrap(failure));
        } else if (result == null) {
            admission.completion.completeExceptionally(new IllegalStateException(
                    "Cube generation completed without a result for " + admission.position));
        } else {
            admission.completion.complete(result);
        }
        // A permit or column slot may have freed up, so the pump is tried again.
        pumpGenerationAdmissions();
    }

    int activeGenerationCount() {
        synchronized (generationAdmissionLock) {
            return activeGenerations;
        }
    }

    int queuedGenerationCount() {
        synchronized (generationAdmissionLock) {
            return queuedGenerations.size();
        }
    }

    int activeBackgroundGenerationCount() {
        synchronized (generationAdmissionLock) {
            return activeBackgroundGenerations;
        }
    }

    int backgroundGenerationCapacity() {
        return maxBackgroundGenerations;
    }

    int terminalFailureCount() {
        return terminalFailures.size();
    }

    int zeroTicketGenerationCount() {
        synchronized (ticketLock) {
            return zeroTicketGenerationPositions.size();
        }
    }

    private boolean shouldRegenerate(StoredCube stored, TerrainPlan expected) {
        // Returns true only for generated-only data; player-mutated or unknown data is either kept
        // or refused, never regenerated.
        CubeTerrainProvenance provenance = stored.terrainProvenance();
        // A stored dirty flag on its own forces regeneration of generated-only data.
        if (provenance.isGeneratedOnly()) {
            if (!stored.dirty() && expected.acceptsGeneratedOnly(stored.status(), provenance)) {
                return false;
            }
            Mc3.LOGGER.warn("Regenerating generated-only cube {}: stored status/provenance [{}, {}] does "
                            + "not match current terrain plan [{}, {}]",
                    stored.position(), stored.status().getName(), provenance,
                    expected.status().getName(), expected.provenance());
            // The warning is logged on every regeneration, not only once.
            return true;
        }
        if (provenance.kind() == CubeTerrainProvenance.Kind.PLAYER_MUTATED) {
            Optional<String> sourceFingerprint = provenance.fingerprint();
            // A player-mutated cube with no recorded fingerprint is kept, with the once-only
            // warning.
            if (sourceFingerprint.isEmpty()) {
                warnUnknownProvenance(stored.position());
                return false;
            }
            String expectedFingerprint = expected.provenance().fingerprint().orElseThrow();
            // The rule is acceptsPlayerMutation: the current fingerprint at the current status, or
            // any listed prior plan.
            if (!expected.acceptsPlayerMutation(stored.status(), sourceFingerprint.orElseThrow())) {
                String message = "Player-mutated cube " + stored.position()
                        + " belongs to generation plan " + sourceFingerprint.orElseThrow()
                        + " at status " + stored.status().getName()
                        + ", but the current plan is " + expectedFingerprint
                        + " at status " + expected.status().getName()
                        + ". Automatic regeneration is refused to prevent player-data loss.";
                // The error is logged once, but the exception is thrown on every call.
                if (warnedPlayerPlanMismatch.compareAndSet(false, true)) {
                    Mc3.LOGGER.error("{} Further repository mismatch logs are suppressed.", message);
                }
                throw new CubeDataCompatibilityException(message);
            }
            return false;
        }
        // Any other provenance kind is kept, with the once-only warning.
        warnUnknownProvenance(stored.position());
        return false;
    }

    private void warnUnknownProvenance(CubePos firstPosition) {
        // compareAndSet makes only the first caller log, even under concurrent loads.
        if (warnedUnknownProvenance.compareAndSet(false, true)) {
            Mc3.LOGGER.warn("Preserving cube {} with legacy or unknown terrain provenance. This "
                            + "repository will not automatically regenerate unverified cubes; further "
                            + "warnings are suppressed.",
                    firstPosition);
        }
    }

    /**
     * Takes snapshots under the save lock and writes them on the save executor, repeating until
     * the cube is clean and no newer save was requested; then retires the operation.
     */
    private void saveUntilClean(ResidentCube cube, SaveOperation operation) {
        // Each cycle either retires, loops without writing, or writes a snapshot and then decides
        // again.
        ResidentCube.SaveSnapshot snapshot = null;
        boolean retryWithoutWrite = false;
        boolean completeWithoutWrite = false;
        long requestedVersion;

        synchronized (saveLock) {
            // A superseded or finished operation does not start another cycle.
            if (saves.get(cube.position()) != operation || operation.completion.isDone()) {
                return;
            }
            requestedVersion = operation.requestedVersion;
            if (!cube.isDirty()) {
                // A clean cube either retires and completes, or, if more saves were requested
                // meanwhile, loops again without writing.
                if (retireCleanSave(cube, operation, requestedVersion)) {
                    completeWithoutWrite = true;
                } else {
                    retryWithoutWrite = true;
                }
            } else {
                // The snapshot is taken under saveLock, so it cannot overlap another cycle's state
                // changes.
                snapshot = cube.saveSnapshot(gameTime.getAsLong(), registryAccess());
            }
        }
        if (completeWithoutWrite) {
            operation.completion.complete(null);
            return;
        }
        if (retryWithoutWrite) {
            // Loops again only while new requests keep arriving during the retirement check.
            saveUntilClean(cube, operation);
            return;
        }
        ResidentCube.SaveSnapshot requiredSnapshot = Objects.requireNonNull(snapshot, "snapshot");

        try {
            // The write runs on the save executor; the stored copy is marked not dirty.
            CompletableFuture.runAsync(() -> save(requiredSnapshot.stored()), saveExecutor)
                    .whenComplete((ignored, failure) -> {
                        if (failure != null) {
                            // A write failure fails the operation, which stays in saves.
                            operation.completion.completeExceptionally(unwrap(failure));
                            return;
                        }

                        boolean retry;
                        synchronized (saveLock) {
                            // The operation may have been superseded or completed during the
                            // write.
                            if (saves.get(cube.position()) != operation || operation.completion.isDone()) {
                                return;
                            }
                            // Marks as persisted only the version that was written.
                            cube.markPersisted(requiredSnapshot.version());
                            // Retries if the cube is still dirty after markPersisted, or if more
                            // saves were requested during the write.
                            retry = cube.isDirty() || operation.requestedVersion != requestedVersion;
                            if (!retry) {
                                retry = !retireCleanSave(cube, operation, requestedVersion);
                            }
                        }
                        if (retry) {
                            saveUntilClean(cube, operation);
                        } else {
                            operation.completion.complete(null);
                        }
                    });
        } catch (Throwable failure) {
            operation.completion.completeExceptionally(failure);
        }
    }

    /** Removes the save operation if the cube is clean and no newer save was requested. */
    private boolean retireCleanSave(ResidentCube cube, SaveOperation operation, long requestedVersion) {
        // The probe runs before the check.
        saveRetirementProbe.beforeRetirement(cube);
        if (!cube.isDirty() && operation.requestedVersion == requestedVersion) {
            // Conditional remove, so a newer operation for the position is never removed.
            return saves.remove(cube.position(), operation);
        }
        return false;
    }

    private CompletableFuture<Void> flushSnapshot() {
        // Wait for in-flight loads, then for running saves and new saves of dirty residents.
        CompletableFuture<?>[] loads = cubes.values().toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(loads)
                .handle((ignored, loadFailure) -> loadFailure)
                .thenCompose(loadFailure -> {
                    List<CompletableFuture<Void>> writes = new ArrayList<>();
                    // Operations that already finished with a failure are included too, so an
                    // earlier failed save fails this flush unless a newer one replaced it.
                    for (SaveOperation operation : saves.values()) {
                        writes.add(operation.completion);
                    }
                    for (CompletableFuture<ResidentCube> future : cubes.values()) {
                        if (future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled()) {
                            ResidentCube cube = future.getNow(null);
                            // Dirty cubes with no save operation get a new save.
                            if (cube != null && cube.isDirty() && !saves.containsKey(cube.position())) {
                                writes.add(scheduleSave(cube));
                            }
                        }
                    }
                    return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new))
                            .handle((ignored, saveFailure) -> {
                                // A load failure comes first; a distinct save failure is added as
                                // suppressed.
                                Throwable failure = loadFailure == null ? null : unwrap(loadFailure);
                                if (saveFailure != null) {
                                    Throwable unwrappedSaveFailure = unwrap(saveFailure);
                                    if (failure == null) {
                                        failure = unwrappedSaveFailure;
                                    } else if (failure != unwrappedSaveFailure) {
                                        failure.addSuppressed(unwrappedSaveFailure);
                                    }
                                }
                                if (failure != null) {
                                    throw new CompletionException(failure);
                                }
                                return null;
                            });
                });
    }

    private ResidentCube await(CubePos position) {
        // Always urgent, so a synchronous caller jumps the background queue.
        return awaitCompletion(getOrGenerateForSynchronousAccess(position));
    }

    private <T> T awaitCompletion(CompletableFuture<T> completion) {
        ServerLevel liveLevel = level;
        // Without a level there is no server thread to keep alive, so a plain join is used.
        if (liveLevel == null) {
            return completion.join();
        }
        MinecraftServer server = liveLevel.getServer();
        // Passes the server's thread check, its managedBlock and the drain chosen for the current
        // lifecycle state.
        return joinCompletion(completion, server::isSameThread,
                server::managedBlock, managedWaitCompletionDrain());
    }

    /** Budgeted drain during normal operation; full drain once stopping or closed. */
    Runnable managedWaitCompletionDrain() {
        // Read on each wait, so stopping or close switches an ongoing wait at its next call.
        return stopping || closed ? unbudgetedCompletionDrain : budgetedCompletionDrain;
    }

    static <T> T joinCompletion(
            CompletableFuture<T> completion,
            BooleanSupplier ownerThread,
            ManagedBlocker managedBlocker,
            Runnable completionDrain) {
        Objects.requireNonNull(completion, "completion");
        Objects.requireNonNull(ownerThread, "ownerThread");
        Objects.requireNonNull(managedBlocker, "managedBlocker");
        Objects.requireNonNull(completionDrain, "completionDrain");
        // On the owner thread, keep draining queued completions while waiting.
        if (ownerThread.getAsBoolean()) {
            managedBlocker.managedBlock(() -> {
                completionDrain.run();
                return completion.isDone();
            });
        }
        // After the condition holds, join returns at once; off the owner thread it simply blocks.
        return completion.join();
    }

    private void requireOwned(ResidentCube cube) {
        Objects.requireNonNull(cube, "cube");
        // An identity check, not equality: only the exact loaded instance passes.
        ResidentCube resident = getIfLoaded(cube.position()).orElse(null);
        if (resident != cube) {
            throw new IllegalArgumentException("Cube " + cube.position()
                    + " is not resident in this level repository");
        }
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Level cube repository is closed");
        }
    }

    private void requireServerThread() {
        if (!serverThread.getAsBoolean()) {
            throw new IllegalStateException("Cube tickets may only change on the server thread");
        }
    }

    @Nullable
    private HolderLookup.Provider registryAccess() {
        // Null without a level; callers pass it on unchecked.
        return level == null ? null : level.registryAccess();
    }

    private ServerLevel requireLiveLevel() {
        if (level == null) {
            // Block-entity access needs a live level; repositories without one refuse it.
            throw new IllegalStateException("Live block-entity access requires a production level repository");
        }
        return level;
    }

    private Optional<StoredCube> load(CubePos position) {
        try {
            // The IOException is wrapped so it can cross async stages; unwrap removes one layer
            // later.
            return persistence.load(position);
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private void save(StoredCube cube) {
        try {
            // The stored copy is written with dirty false.
            persistence.save(cube.withDirty(false));
        } catch (IOException failure) {
            throw new CompletionException(failure);
        }
    }

    private static Throwable unwrap(Throwable failure) {
        // Removes only one layer of CompletionException.
        return failure instanceof CompletionException completion && completion.getCause() != null
                ? completion.getCause() : failure;
    }

    static boolean isTerminalFailure(Throwable failure) {
        return terminalFailure(failure) != null;
    }

    @Nullable
    private static CubeDataCompatibilityException terminalFailure(Throwable failure) {
        // Walks the cause chain and stops at the end or at a cause that points to itself.
        Throwable current = Objects.requireNonNull(failure, "failure");
        while (!(current instanceof CubeDataCompatibilityException terminal)) {
            Throwable cause = current.getCause();
            if (cause == null || cause == current) {
                return null;
            }
            current = cause;
        }
        return terminal;
    }

    /**
     * Called on load threads and caller threads alike, so implementations must tolerate concurrent
     * calls.
     */
    @FunctionalInterface
    interface TerrainPlanResolver {
        TerrainPlan resolve(CubePos position);
    }

    /**
     * Carvers-only generation, used when no full generation is wired.
     */
    @FunctionalInterface
    interface CubeGeneration {
        CompletionStage<LayeredChunkGenerator.GeneratedNoiseCube> generate(CubePos position);
    }

    /** Source of the light engine's layer bytes for a cube. */
    @FunctionalInterface
    interface EngineLightSource {
        /** The layer bytes for this position, or {@code null} when there are none. */
        byte @Nullable [] layer(CubePos position, LightLayer layer);
    }

    /**
     * Column pins driven by cube tickets: acquire on a position's first ticket, release on its
     * last, and releaseAll on close.
     */
    interface ColumnResidencyHook {
        /**
         * No-op hook, used when no column pinning is wanted.
         */
        ColumnResidencyHook NONE = new ColumnResidencyHook() {
            @Override
            public void acquire(long packedColumn) {
            }

            @Override
            public void release(long packedColumn) {
            }

            @Override
            public void releaseAll() {
            }
        };

        /**
         * Called outside ticketLock on the 0->1 ticket transition.
         */
        void acquire(long packedColumn);

        /**
         * Called outside ticketLock on the 1->0 ticket transition.
         */
        void release(long packedColumn);

        /** Drops every remaining pin. */
        void releaseAll();

        /** Called each tick with whether any player is online. */
        default void setActive(boolean liveness) {
        }

        /** Called each tick to process pending work. */
        default void drainPending() {
        }
    }

    /**
     * requestedVersion starts at 1 and only grows while the operation is live.
     */
    private static final class SaveOperation {
        private final CompletableFuture<Void> completion = new CompletableFuture<>();
        private long requestedVersion = 1L;
    }

    /**
     * Lets a caller act between the clean check and the retirement of a save operation.
     */
    @FunctionalInterface
    interface SaveRetirementProbe {
        void beforeRetirement(ResidentCube cube);
    }

    /**
     * Lets a caller act between the eviction checks and the final locked removal.
     */
    @FunctionalInterface
    interface EvictionRetirementProbe {
        void beforeFinalRemoval(CubePos position);
    }

    /**
     * Shared shape of carvers-only and full generation, so one admission queue serves both.
     */
    @FunctionalInterface
    private interface AdmittedGeneration<T> {
        CompletionStage<T> generate(CubePos position);
    }

    /**
     * The production code passes the server's managedBlock, which calls the condition until it is
     * true.
     */
    @FunctionalInterface
    interface ManagedBlocker {
        void managedBlock(BooleanSupplier condition);
    }

    /**
     * Counts generation holds per packed column, reporting the first acquire and the last release.
     */
    static final class ColumnTicketHolds {
        /**
         * A missing key means no holds; a count never stays at zero.
         */
        private final Map<Long, Integer> holds = new HashMap<>();

        /** @return true iff this was the column's first hold. */
        boolean acquire(long column) {
            // merge returns the new count, so 1 means the first hold.
            return holds.merge(column, 1, Integer::sum) == 1;
        }

        /** @return true iff this released the column's last hold. */
        boolean release(long column) {
            // Releasing a column with no holds is an error, not a no-op.
            Integer count = holds.get(column);
            if (count == null || count <= 0) {
                throw new IllegalStateException("Column ticket hold underflow at "
                        + ChunkPos.unpack(column));
            }
            if (count == 1) {
                holds.remove(column);
                return true;
            }
            holds.put(column, count - 1);
            return false;
        }
    }

    /**
     * Mutable fields change under generationAdmissionLock, except on admitGeneration's cancel
     * path, which runs before the admission is shared.
     */
    private static final class GenerationAdmission<T> {
        /**
         * Sentinel for not abandoned; a real game tick never reaches Long.MIN_VALUE.
         */
        private static final long NOT_ABANDONED = Long.MIN_VALUE;

        private final CubePos position;
        private final AdmittedGeneration<T> generation;
        /**
         * Handed back to beginLoadOrGeneration and completed exactly once.
         */
        private final CompletableFuture<T> completion = new CompletableFuture<>();
        private final boolean columnSliceable;
        // Packed column; only meaningful when columnSliceable is true.
        private final long columnKey;
        private boolean urgent;
        // Started without taking a generation permit.
        private boolean freeRider;
        /**
         * Set by whichever path finishes the admission first; later attempts return early.
         */
        private boolean completed;
        private long abandonAtTick = NOT_ABANDONED;

        private void markAbandonedAt(long tick) {
            abandonAtTick = tick;
        }

        private void clearAbandonment() {
            abandonAtTick = NOT_ABANDONED;
        }

        private long abandonAtTick() {
            return abandonAtTick;
        }

        private boolean abandoned() {
            return abandonAtTick != NOT_ABANDONED;
        }

        private GenerationAdmission(CubePos position, boolean urgent,
                AdmittedGeneration<T> generation, boolean columnSliceable, long columnKey) {
            this.position = position;
            this.urgent = urgent;
            this.generation = Objects.requireNonNull(generation, "generation");
            this.columnSliceable = columnSliceable;
            this.columnKey = columnKey;
        }
    }

    /**
     * The plan a position must match: its status and provenance, plus sets of prior plans accepted
     * for generated-only data and for player-mutated data.
     */
    record TerrainPlan(ChunkStatus status, CubeTerrainProvenance provenance,
            Set<CompatiblePriorPlan> compatiblePriorPlans,
            Set<CompatiblePriorPlan> playerMutationCompatiblePriorPlans) {
        /**
         * No prior plans.
         */
        TerrainPlan(ChunkStatus status, CubeTerrainProvenance provenance) {
            this(status, provenance, Set.of(), Set.of());
        }

        /**
         * Prior plans for generated-only data only.
         */
        TerrainPlan(ChunkStatus status, CubeTerrainProvenance provenance,
                Set<CompatiblePriorPlan> compatiblePriorPlans) {
            this(status, provenance, compatiblePriorPlans, Set.of());
        }

        TerrainPlan {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(provenance, "provenance");
            // The sets are copied into immutable sets, so the with* methods below always build new
            // plans.
            compatiblePriorPlans = Set.copyOf(Objects.requireNonNull(compatiblePriorPlans, "compatiblePriorPlans"));
            playerMutationCompatiblePriorPlans = Set.copyOf(Objects.requireNonNull(
                    playerMutationCompatiblePriorPlans, "playerMutationCompatiblePriorPlans"));
            // A current plan is always generated-only; player-mutated provenance appears only in
            // stored cubes.
            if (!provenance.isGeneratedOnly()) {
                throw new IllegalArgumentException("Current terrain plans must describe generated-only data");
            }
        }

        /**
         * Records the prior plan's status and fingerprint; its prior sets are not carried over.
         */
        TerrainPlan withCompatiblePriorPlan(TerrainPlan compatible) {
            Objects.requireNonNull(compatible, "compatible");
            Set<CompatiblePriorPlan> merged = new HashSet<>(compatiblePriorPlans);
            merged.add(new CompatiblePriorPlan(compatible.status(),
                    compatible.provenance().fingerprint().orElseThrow()));
            return new TerrainPlan(status, provenance, merged, playerMutationCompatiblePriorPlans);
        }

        /**
         * Returns a new plan; the current one is left unchanged.
         */
        TerrainPlan withCompatiblePlayerMutation(ChunkStatus priorStatus, String priorFingerprint) {
            Set<CompatiblePriorPlan> merged = new HashSet<>(playerMutationCompatiblePriorPlans);
            merged.add(new CompatiblePriorPlan(priorStatus, priorFingerprint));
            return new TerrainPlan(status, provenance, compatiblePriorPlans, merged);
        }

        /**
         * The stored status and kind must equal the plan's before any fingerprint is compared.
         * Example: a stored CARVERS-status cube is refused by a FULL plan even if its fingerprint
         * is listed as a prior.
         */
        boolean acceptsGeneratedOnly(ChunkStatus storedStatus, CubeTerrainProvenance storedProvenance) {
            if (storedStatus != status || !storedProvenance.isGeneratedOnly()
                    || storedProvenance.kind() != provenance.kind()) {
                return false;
            }
            String storedFingerprint = storedProvenance.fingerprint().orElseThrow();
            return provenance.fingerprint().orElseThrow().equals(storedFingerprint)
                    || compatiblePriorPlans.contains(new CompatiblePriorPlan(storedStatus, storedFingerprint));
        }

        boolean acceptsPlayerMutation(ChunkStatus storedStatus, String sourceFingerprint) {
            // The current fingerprint counts only at the current status.
            if (storedStatus == status && provenance.fingerprint().orElseThrow().equals(sourceFingerprint)) {
                return true;
            }
            CompatiblePriorPlan prior = new CompatiblePriorPlan(storedStatus, sourceFingerprint);
            // A generated-only prior plan also counts for player-mutated data.
            return compatiblePriorPlans.contains(prior)
                    || playerMutationCompatiblePriorPlans.contains(prior);
        }
    }

    /**
     * Plans are matched by status and fingerprint together.
     */
    record CompatiblePriorPlan(ChunkStatus status, String fingerprint) {
        CompatiblePriorPlan {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    /**
     * A layer with its generation fingerprint, computed once per resolver.
     */
    record TerrainLayerPlan(Layer layer, String fingerprint) {
        TerrainLayerPlan {
            Objects.requireNonNull(layer, "layer");
            Objects.requireNonNull(fingerprint, "fingerprint");
        }
    }

    /**
     * Full generation; the result must match the plan's position, status and configured kind.
     */
    @FunctionalInterface
    interface FullCubeGeneration {
        CompletionStage<LayeredChunkGenerator.GeneratedFullCube> generate(CubePos position);
    }

    /**
     * Storage used for loads, saves and flush batches.
     */
    interface CubePersistence {
        Optional<StoredCube> load(CubePos position) throws IOException;

        void save(StoredCube cube) throws IOException;

        /** Whether a stored cube exists for the position, without loading it. */
        default boolean exists(CubePos position) {
            // The interface default answers false; the disk store overrides it.
            return false;
        }

        /**
         * Opens a durability batch that {@link #endDurabilityBatch()} closes. The defaults do
         * nothing.
         */
        default void beginDurabilityBatch() {
        }

        /**
         * Failures here reach the flush through batchedFlush.
         */
        default void endDurabilityBatch() throws IOException {
        }
    }

    /**
     * Disk persistence, delegating each call to the store.
     */
    private record DiskPersistence(CubeDiskStore store) implements CubePersistence {
        @Override
        public Optional<StoredCube> load(CubePos position) throws IOException {
            return store.load(position);
        }

        @Override
        public void save(StoredCube cube) throws IOException {
            store.save(cube);
        }

        @Override
        public boolean exists(CubePos position) {
            // Checks only that the file exists, without reading it.
            return Files.exists(store.pathFor(position));
        }

        @Override
        public void beginDurabilityBatch() {
            store.beginBatch();
        }

        @Override
        public void endDurabilityBatch() throws IOException {
            store.endBatch();
        }
    }
}
