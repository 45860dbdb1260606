/*
 * Schedules and applies decoration for one level, one band at a time, where a band is one chunk
 * column's share of one configured layer. Demanders register sets of bands, and a per-band
 * reference count decides which bands exist. On each level tick, advance moves bands from blocked
 * (once their back-off ends) to waiting, then to queued, then to active. It then harvests finished
 * active bands by merging their sections, block entities, ticks and post-processing into the
 * repository's residents. An active band's cubes stay retained in the repository from start until
 * harvest, and the readiness queries check every band overlapping a cube.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code deferred_band} mode's decoration: cubes are generated to CARVERS by the repository,
 * and each (column, layer) band demanded by a player or a pregeneration task is decorated by a
 * {@link CubeDecorationKernel} over pristine terrain, then merged into the band's residents.
 * Demanded bands wait, are queued (bounded by {@link Mc3Config#maxQueuedLayerGenerations}) and
 * started (bounded by {@link Mc3Config#maxActiveLayerGenerations} and
 * {@link Mc3Config#maxLayerGenerationStartsPerTick}); a failed band is retried after a back-off.
 * Everything but the decoration itself runs on the server thread.
 */
public final class LayerGenerationManager {
    /**
     * Holds one manager per level, compared by identity. get locks the map itself, so its lookup
     * and insertion happen as one step.
     */
    private static final Map<ServerLevel, LayerGenerationManager> INSTANCES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Back-off bounds in game ticks. fail doubles the delay from BASE_RETRY_TICKS up to
     * MAX_RETRY_TICKS.
     */
    private static final long BASE_RETRY_TICKS = 20L;
    private static final long MAX_RETRY_TICKS = 600L;

    /** One configured layer by its inclusive block range. */
    public record LayerKey(int minY, int maxY) {
        public static LayerKey of(Layer layer) {
            return new LayerKey(layer.minY(), layer.maxY());
        }

        /**
         * Cube Y holding minY. Together with maxSectionY it gives the inclusive cube range a band
         * covers; for example, blocks 0..63 map to cubes 0..3.
         */
        public int minSectionY() {
            return SectionPos.blockToSectionCoord(minY);
        }

        public int maxSectionY() {
            return SectionPos.blockToSectionCoord(maxY);
        }
    }

    /**
     * Records compare by value, so two keys built from the same column and layer find the same
     * entry in the maps and sets below.
     */
    public record BandKey(int chunkX, int chunkZ, LayerKey layer) {
    }

    /**
     * A band moves WAITING, QUEUED, GENERATING, then READY. On failure it goes GENERATING, FAILED
     * (held in blocked), then back to WAITING once its back-off ends.
     */
    public enum Phase { WAITING, QUEUED, GENERATING, READY, FAILED }

    public record Snapshot(int players, int demanded, int waiting, int queued, int active, int ready, int blocked) {
    }

    public record ColumnLayerState(LayerKey layer, @Nullable Phase phase, boolean ready, boolean ticksPublished,
            long nextAttemptTick) {
    }

    public record ActiveJob(BandKey key, long startedNanos) {
    }

    /**
     * Per-band state, changed only on the server thread. The decoration future is the only part an
     * executor thread completes.
     */
    private static final class Band {
        private Phase phase = Phase.WAITING;
        private int failures;
        private long nextAttemptTick;
        private long startedNanos;
        /**
         * These are the current attempt's retained positions and generation futures. releaseCubes
         * empties them, so they are non-empty only while the band is active.
         */
        private List<CubePos> retained = List.of();
        private List<CompletableFuture<ResidentCube>> residents = List.of();
        /**
         * Null until the first start. It is kept after release, so decorated and the readiness
         * queries can still read it.
         */
        @Nullable
        private CompletableFuture<List<CubeDecorationKernel.DecoratedCubeSpan>> decoration;

        /** Whether this attempt's decoration has finished without failing. */
        private boolean decorated() {
            // Answers false while the future is still running, which lets bandsOf and the debug
            // state tell finished decoration apart from in-flight decoration.
            return decoration != null && decoration.isDone() && !decoration.isCompletedExceptionally();
        }
    }

    private final ServerLevel level;
    private final LayeredChunkGenerator generator;
    private final List<LayerKey> layers;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final CubeDecorationKernel.StructureManagerFactory structureManagers;
    private final PalettedContainerFactory containerFactory;
    private final ExecutorService executor;

    /**
     * Last band set of each demander. A demander whose set becomes empty is removed.
     */
    private final Map<UUID, Set<BandKey>> demanders = new HashMap<>();
    /**
     * Number of demanders wanting each band. A key is present only while its count is positive.
     */
    private final Map<BandKey, Integer> demand = new HashMap<>();
    /**
     * Every known band, in any phase. No code here removes a READY band, so its readiness survives
     * after demand drops.
     */
    private final Map<BandKey, Band> bands = new HashMap<>();
    /**
     * Phase queues, kept in insertion order so the oldest band moves first. Each transition moves
     * a key between them, so a band sits in at most one of waiting, queued, active or blocked, and
     * READY bands sit in none.
     */
    private final Set<BandKey> waiting = new LinkedHashSet<>();
    private final Set<BandKey> queued = new LinkedHashSet<>();
    private final Map<BandKey, Band> active = new LinkedHashMap<>();
    private final Set<BandKey> blocked = new LinkedHashSet<>();
    /**
     * Counts bands that reached READY. It only grows, because READY bands are never forgotten.
     */
    private int readyBands;

    private LayerGenerationManager(ServerLevel level, LayeredChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.layers = generator.layers().stream().map(LayerKey::of).toList();
        // One pristine terrain cache, shared by every decoration job of this manager.
        this.terrain = new PristineTerrainCache(262_144).terrainSource(generator,
                level.getChunkSource().randomState(), level.structureManager(),
                BiomeManager.obfuscateSeed(level.getSeed()), level.getSeed());
        CubicStructureStartProvider structures = new CubicStructureStartProvider(generator,
                level.registryAccess(), level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(), level.dimension());
        WorldOptions worldOptions = level.getServer().getWorldGenSettings().options();
        // Builds a structure manager for one decoration window, given the column and its inclusive
        // cube-Y range.
        this.structureManagers = (column, windowMinCubeY, windowMaxCubeY) -> new CubeStructureManager(level,
                worldOptions, null, structures, column, windowMinCubeY, windowMaxCubeY);
        this.containerFactory = PalettedContainerFactory.create(level.registryAccess());
        AtomicInteger threads = new AtomicInteger();
        // The pool size comes from UnifiedClosureDecoration.passThreads. The threads are daemons,
        // so a pool left running cannot keep the JVM alive, and they carry this class's loader as
        // their context class loader.
        this.executor = Executors.newFixedThreadPool(UnifiedClosureDecoration.passThreads(), runnable -> {
            Thread thread = new Thread(runnable, "mc3-band-decoration-" + threads.incrementAndGet());
            thread.setDaemon(true);
            thread.setContextClassLoader(LayerGenerationManager.class.getClassLoader());
            return thread;
        });
    }

    /**
     * Creates the manager on first use. It throws IllegalStateException when the level's generator
     * is not a LayeredChunkGenerator, so callers that only want an existing manager use
     * getIfPresentOrNull.
     */
    public static LayerGenerationManager get(ServerLevel level) {
        synchronized (INSTANCES) {
            LayerGenerationManager manager = INSTANCES.get(level);
            if (manager == null) {
                if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
                    throw new IllegalStateException("Level " + level.dimension().identifier()
                            + " does not use MC3 layered world generation");
                }
                manager = new LayerGenerationManager(level, layered);
                INSTANCES.put(level, manager);
            }
            return manager;
        }
    }

    /**
     * Returns the existing manager without creating one: null before the first get or after
     * unload.
     */
    @Nullable
    public static LayerGenerationManager getIfPresentOrNull(ServerLevel level) {
        return INSTANCES.get(level);
    }

    /** Per level tick on the server thread: creates the manager in {@code deferred_band} mode and advances it. */
    public static void tick(ServerLevel level) {
        // get creates the manager lazily, so a level gets one only while deferred_band mode is on.
        if (Mc3Config.get().usesDeferredBands()) {
            get(level).advance();
        }
    }

    /** Drops the level's manager, releasing its retained cubes; call before the repository unloads. */
    public static void unload(ServerLevel level) {
        // shutdownNow interrupts running decorations and drops queued ones. Releasing the active
        // bands' cubes then matches each retain made by start.
        LayerGenerationManager manager = INSTANCES.remove(level);
        if (manager == null) {
            return;
        }
        manager.executor.shutdownNow();
        for (Band band : manager.active.values()) {
            manager.releaseCubes(band);
        }
    }

    /** Sets the bands a demander (a player or a pregeneration column) wants: its view's columns and layers. */
    public void updatePlayer(UUID demander, CubePos center, CubeTrackingView view) {
        // Wants every band whose column lies in the square of the horizontal radius and whose
        // layer overlaps the vertical cube window. For example, center y 5 with vertical radius 2
        // gives cubes 3..7, so a layer on cubes 0..3 is wanted and one on cubes 8..11 is not.
        Set<BandKey> wanted = new HashSet<>();
        int horizontal = view.horizontalRadius();
        int minCubeY = center.y() - view.verticalRadius();
        int maxCubeY = center.y() + view.verticalRadius();
        for (int x = center.x() - horizontal; x <= center.x() + horizontal; x++) {
            for (int z = center.z() - horizontal; z <= center.z() + horizontal; z++) {
                // Y 0 is passed only so the bounds check tests X and Z.
                if (!CubePos.isInBounds(x, 0, z)) {
                    continue;
                }
                for (LayerKey layer : layers) {
                    if (layer.maxSectionY() >= minCubeY && layer.minSectionY() <= maxCubeY) {
                        wanted.add(new BandKey(x, z, layer));
                    }
                }
            }
        }
        setDemand(demander, wanted);
    }

    public void removePlayer(UUID demander) {
        setDemand(demander, Set.of());
    }

    private void setDemand(UUID demander, Set<BandKey> wanted) {
        // put stores the new set and returns the old one. An empty set removes the demander
        // instead, so snapshot counts only demanders that want something.
        Set<BandKey> previous = wanted.isEmpty() ? demanders.remove(demander) : demanders.put(demander, wanted);
        if (previous != null) {
            for (BandKey key : previous) {
                // Drops one reference from each band no longer wanted. At zero the band is
                // forgotten, unless it is GENERATING (left to finish, after which fail or READY
                // decides) or READY (kept for readiness queries).
                if (!wanted.contains(key) && demand.merge(key, -1, Integer::sum) <= 0) {
                    demand.remove(key);
                    Band band = bands.get(key);
                    if (band != null && band.phase != Phase.READY && band.phase != Phase.GENERATING) {
                        forget(key);
                    }
                }
            }
        }
        for (BandKey key : wanted) {
            // Only newly wanted bands add a reference, so repeating the same view leaves every
            // count unchanged. A band that already exists keeps its phase: a READY band is not
            // redone, and a FAILED band keeps its back-off.
            if (previous == null || !previous.contains(key)) {
                demand.merge(key, 1, Integer::sum);
                if (!bands.containsKey(key)) {
                    bands.put(key, new Band());
                    waiting.add(key);
                }
            }
        }
    }

    /**
     * Clears the band from every structure except active. Both callers pass bands that are no
     * longer in active.
     */
    private void forget(BandKey key) {
        bands.remove(key);
        waiting.remove(key);
        queued.remove(key);
        blocked.remove(key);
    }

    /**
     * The stages run in this order, so with enough room a band can go from blocked all the way to
     * started within one tick.
     */
    private void advance() {
        long now = level.getGameTime();
        for (Iterator<BandKey> iterator = blocked.iterator(); iterator.hasNext(); ) {
            BandKey key = iterator.next();
            Band band = bands.get(key);
            // The back-off has ended, so the band rejoins the end of waiting. Its failure count is
            // kept, which makes a further failure wait longer.
            if (band != null && now >= band.nextAttemptTick) {
                iterator.remove();
                band.phase = Phase.WAITING;
                waiting.add(key);
            }
        }
        Mc3Config config = Mc3Config.get();
        // Fills the queue up to maxQueuedLayerGenerations, taking the oldest waiting bands first.
        for (Iterator<BandKey> iterator = waiting.iterator();
                iterator.hasNext() && queued.size() < config.maxQueuedLayerGenerations; ) {
            BandKey key = iterator.next();
            iterator.remove();
            queued.add(key);
            bands.get(key).phase = Phase.QUEUED;
        }
        // starts is incremented in the loop header after each start. So no more than
        // maxLayerGenerationStartsPerTick bands start per tick, even when active has room.
        int starts = 0;
        for (Iterator<BandKey> iterator = queued.iterator(); iterator.hasNext()
                && active.size() < config.maxActiveLayerGenerations
                && starts < config.maxLayerGenerationStartsPerTick; starts++) {
            BandKey key = iterator.next();
            iterator.remove();
            start(key, bands.get(key));
        }
        for (Iterator<Map.Entry<BandKey, Band>> iterator = active.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<BandKey, Band> entry = iterator.next();
            Band band = entry.getValue();
            // A band is harvested only once its decoration and every resident future have
            // finished, whether they succeeded or failed. publish is what surfaces any failure.
            if (!band.decoration.isDone() || band.residents.stream().anyMatch(future -> !future.isDone())) {
                continue;
            }
            // The band leaves active before publish, so no exception leaves it there. The finally
            // block releases its cubes on success and on failure alike.
            iterator.remove();
            try {
                publish(entry.getKey(), band);
                band.phase = Phase.READY;
                band.failures = 0;
                readyBands++;
            } catch (RuntimeException failure) {
                fail(entry.getKey(), band, now, failure);
            } finally {
                releaseCubes(band);
            }
        }
    }

    /**
     * Retains and requests every cube of the layer's range in the column, then submits decoration
     * to the pool. Cube generation by the repository and decoration run independently, and advance
     * waits for both.
     */
    private void start(BandKey key, Band band) {
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        List<CubePos> retained = new ArrayList<>();
        List<CompletableFuture<ResidentCube>> residents = new ArrayList<>();
        // Retained until the band is merged, so every cube of the band is a referenced resident then.
        for (int cubeY = key.layer().minSectionY(); cubeY <= key.layer().maxSectionY(); cubeY++) {
            CubePos position = CubePos.of(key.chunkX(), cubeY, key.chunkZ());
            repository.retain(position);
            retained.add(position);
            residents.add(repository.getOrGenerate(position));
        }
        band.phase = Phase.GENERATING;
        band.startedNanos = System.nanoTime();
        band.retained = retained;
        band.residents = residents;
        band.decoration = CompletableFuture.supplyAsync(() -> decorate(key), executor);
        active.put(key, band);
    }

    /**
     * Runs on a worker thread. It decorates the layer's cubes in spans of at most MAX_SPAN_CUBES,
     * and the last span is clipped to the layer top. With a cap of 4, cubes 0..9 would become
     * spans 0..3, 4..7 and 8..9.
     */
    private List<CubeDecorationKernel.DecoratedCubeSpan> decorate(BandKey key) {
        CubeDecorationKernel kernel = new CubeDecorationKernel(generator, level.registryAccess(), terrain,
                structureManagers, level.getChunkSource().randomState(), level.getSeed(), containerFactory, level);
        ChunkPos column = new ChunkPos(key.chunkX(), key.chunkZ());
        List<CubeDecorationKernel.DecoratedCubeSpan> spans = new ArrayList<>();
        int maxCubeY = key.layer().maxSectionY();
        for (int first = key.layer().minSectionY(); first <= maxCubeY; first += UnifiedClosureDecoration.MAX_SPAN_CUBES) {
            spans.add(kernel.decorate(column, first, Math.min(maxCubeY, first + UnifiedClosureDecoration.MAX_SPAN_CUBES - 1)));
        }
        return spans;
    }

    /** Merges the band's decoration, clipped to the layer, into each of its residents. */
    private void publish(BandKey key, Band band) {
        List<CubeDecorationKernel.DecoratedCubeSpan> spans;
        try {
            // join wraps failures in CompletionException. A RuntimeException cause is unwrapped so
            // fail logs the real error. Joining the residents as well makes a failed cube
            // generation fail the whole band.
            spans = band.decoration.join();
            band.residents.forEach(CompletableFuture::join);
        } catch (CompletionException failure) {
            throw failure.getCause() instanceof RuntimeException cause ? cause : failure;
        }
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        for (CubeDecorationKernel.DecoratedCubeSpan span : spans) {
            for (int cubeY = span.minCubeY(); cubeY <= span.maxCubeY(); cubeY++) {
                int minBlockY = SectionPos.sectionToBlockCoord(cubeY);
                int minLocalY = 0;
                int maxLocalY = 15;
                // The cube's rows are split among its layers; rows no layer covers go to the one below.
                for (LayerKey other : layers) {
                    if (other.maxY() < key.layer().minY() && other.maxY() >= minBlockY) {
                        minLocalY = key.layer().minY() - minBlockY;
                    } else if (other.minY() > key.layer().maxY() && other.minY() <= minBlockY + 15) {
                        maxLocalY = Math.min(maxLocalY, other.minY() - minBlockY - 1);
                    }
                }
                // Sections, block entities, ticks and post-processing are all cut to the same
                // rows, minLocalY..maxLocalY. A trigger tick outside int range makes ticks throw,
                // which fails the band.
                CubePos position = CubePos.of(key.chunkX(), cubeY, key.chunkZ());
                // A rejection means the rows are already decorated or a player owns the cube: nothing to merge.
                repository.importCompatibilityDecorationSlice(position,
                        span.sections().get(cubeY), minLocalY, maxLocalY,
                        PerCubeFullAssembly.blockEntities(span, cubeY, minLocalY, maxLocalY, level.registryAccess()),
                        PerCubeFullAssembly.ticks(span.blockTicks(), cubeY, minLocalY, maxLocalY),
                        PerCubeFullAssembly.ticks(span.fluidTicks(), cubeY, minLocalY, maxLocalY),
                        PerCubeFullAssembly.postProcessing(span, cubeY, minLocalY, maxLocalY), null, null);
            }
        }
    }

    /**
     * The delay doubles per failure, with the shift capped at 5 and the result at MAX_RETRY_TICKS.
     * Failures 1, 2 and 3 wait 20, 40 and 80 ticks; from the sixth failure on, 20 << 5 = 640 is
     * capped to 600.
     */
    private void fail(BandKey key, Band band, long now, RuntimeException failure) {
        band.failures++;
        band.nextAttemptTick = now + Math.min(MAX_RETRY_TICKS, BASE_RETRY_TICKS << Math.min(5, band.failures - 1));
        Mc3.LOGGER.warn("Band decoration of chunk ({}, {}) layer {}..{} failed (attempt {}); retrying at tick {}",
                key.chunkX(), key.chunkZ(), key.layer().minY(), key.layer().maxY(), band.failures,
                band.nextAttemptTick, failure);
        // A band that is still demanded waits in blocked. An undemanded one is dropped here,
        // because setDemand skipped it while it was GENERATING.
        if (demand.containsKey(key)) {
            band.phase = Phase.FAILED;
            blocked.add(key);
        } else {
            forget(key);
        }
    }

    /**
     * Releases each retained position and logs a failed release instead of throwing, so the
     * remaining cubes are still released. Clearing the lists makes a second call release nothing.
     */
    private void releaseCubes(Band band) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository != null) {
            for (CubePos position : band.retained) {
                try {
                    repository.release(position);
                } catch (RuntimeException failure) {
                    Mc3.LOGGER.error("Failed to release band cube {}", position, failure);
                }
            }
        }
        band.retained = List.of();
        band.residents = List.of();
    }

    /** Whether every band of the cube has been decorated and the cube is resident in {@code level}. */
    public boolean isCubeReady(ServerLevel level, CubePos cube) {
        // Counts a band once its decoration has finished, even before the merge, but also requires
        // the cube to be resident in the given level's repository.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository != null && repository.isResident(cube) && bandsOf(cube, false);
    }

    /** Whether every band of the cube has been merged into its resident, so ticks may run on it. */
    public boolean isCubePublishedForTicks(CubePos cube) {
        return bandsOf(cube, true);
    }

    /** Whether the cube's decoration is complete, so it may be sent to clients: once its ticks may run. */
    public boolean isCubeDecorationReadyForDelivery(CubePos cube) {
        return isCubePublishedForTicks(cube);
    }

    /**
     * && binds tighter than ||. A band passes when it is READY, or, when published is false, when
     * its current decoration finished without error. A missing band fails the check, and a cube
     * that no layer overlaps passes.
     */
    private boolean bandsOf(CubePos cube, boolean published) {
        for (LayerKey layer : layers) {
            if (layer.maxY() < cube.minBlockY() || layer.minY() > cube.maxBlockY()) {
                continue;
            }
            Band band = bands.get(new BandKey(cube.x(), cube.z(), layer));
            if (band == null || band.phase != Phase.READY && (published || !band.decorated())) {
                return false;
            }
        }
        return true;
    }

    /**
     * players is the number of demanders, which also includes pregeneration columns.
     */
    public Snapshot snapshot() {
        return new Snapshot(demanders.size(), demand.size(), waiting.size(), queued.size(), active.size(),
                readyBands, blocked.size());
    }

    /**
     * Returns one entry per configured layer, in layer order. A layer with no band reports a null
     * phase and tick 0.
     */
    public List<ColumnLayerState> debugColumnStates(ChunkPos column) {
        List<ColumnLayerState> states = new ArrayList<>(layers.size());
        for (LayerKey layer : layers) {
            Band band = bands.get(new BandKey(column.x(), column.z(), layer));
            states.add(band == null
                    ? new ColumnLayerState(layer, null, false, false, 0L)
                    : new ColumnLayerState(layer, band.phase, band.phase == Phase.READY || band.decorated(),
                            band.phase == Phase.READY, band.nextAttemptTick));
        }
        return states;
    }

    /**
     * startedNanos comes from System.nanoTime, so only differences between values mean anything.
     */
    public List<ActiveJob> debugActiveJobs() {
        List<ActiveJob> jobs = new ArrayList<>(active.size());
        active.forEach((key, band) -> jobs.add(new ActiveJob(key, band.startedNanos)));
        return jobs;
    }
}
