/*
 * Decorates the cubes of one master chunk column in concurrent spans and merges the results back
 * into that chunk in span order. Callers enter through run, which waits for a fair admission
 * permit. The code then splits the column into runs of non-empty cubes and starts one kernel pass
 * per span on the shared daemon pool. It joins the passes bottom-up and harvests each one, writing
 * changed blocks, block entities, ticks, entities and post-processing marks. All passes of a run
 * read terrain through one memo backed by the pristine cache. Every harvested pass adds its
 * section copy count to a counter that admissionMetrics reports.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Decorate one master column against pristine terrain cubes.
 *
 * <p>The column's non-empty cube range is split into spans of at most {@code maxSpanCubes}
 * cubes, each decorated concurrently by a {@link CubeDecorationKernel} and then harvested
 * into the master chunk in order. Pristine sections come from a shared
 * {@link PristineTerrainCache}; the number of concurrently admitted closures is derived
 * from that cache's capacity and the per-closure section footprint.
 */
public final class UnifiedClosureDecoration {

    /** Cache footprints kept free beyond the admitted closures. */
    static final int CACHE_HEADROOM_FOOTPRINTS = 1;

    /** Upper bound on concurrently admitted closures. */
    static final int MAX_CONCURRENT_CLOSURES = 3;

    /** Default maximum number of cubes decorated by one pass. */
    static final int MAX_SPAN_CUBES = 32;

    /** Dedicated daemon pool running the span decoration passes. */
    private static final ExecutorService PASS_EXECUTOR = Executors.newFixedThreadPool(
            passThreads(),
            new ThreadFactory() {
                // Counts up from one to give each pass thread a distinct name.
                private final AtomicInteger sequence = new AtomicInteger();

                @Override
                public Thread newThread(Runnable runnable) {
                    var thread = new Thread(
                            runnable, "mc3-unified-closure-pass-" + sequence.incrementAndGet());
                    // Daemon threads let the JVM exit without shutting the pool down.
                    thread.setDaemon(true);
                    // Pass threads resolve classes through their context loader against the loader
                    // of this class, not against whichever thread first triggered creation.
                    thread.setContextClassLoader(UnifiedClosureDecoration.class.getClassLoader());
                    return thread;
                }
            });

    // Half the available processors, clamped to between two and eight threads.
    static int passThreads() {
        // The pool size comes from the processor count. For example, 12 processors give 6 threads,
        // 2 processors give max(2, 1) = 2, and 32 processors are capped at 8.
        var available = Runtime.getRuntime().availableProcessors();
        return Math.max(2, Math.min(8, available / 2));
    }

    /**
     * Groups the generator, seeds, registries, structure factory and terrain cache for one level.
     * Only level may be null; the compact constructor rejects null for every other reference
     * field.
     */
    record Inputs(
            @Nullable ServerLevel level,
            LayeredChunkGenerator generator,
            RandomState randomState,
            StructureManager carverStructures,
            long biomeZoomSeed,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            RegistryAccess registries,
            CubeDecorationKernel.StructureManagerFactory structureManagers,
            PristineTerrainCache terrainCache) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(randomState, "randomState");
            Objects.requireNonNull(carverStructures, "carverStructures");
            Objects.requireNonNull(containerFactory, "containerFactory");
            Objects.requireNonNull(registries, "registries");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(terrainCache, "terrainCache");
        }

        /**
         * Declared explicitly so the nullability of level is visible on the accessor.
         */
        @Nullable
        public ServerLevel level() {
            return level;
        }
    }

    /**
     * A snapshot for monitoring. Each field is read separately, so values can come from slightly
     * different moments.
     */
    public record AdmissionMetrics(
            int limit,
            int active,
            int queued,
            int cacheCapacity,
            int cacheEntries,
            int pristineSectionsPerClosure,
            int terrainSectionsComputed,
            long sectionCopies) {}

    private final Inputs inputs;
    private final Semaphore admission;
    private final int admissionLimit;
    private final int pristineSectionsPerClosure;
    private final int maxSpanCubes;
    /**
     * Accumulates over every run of this instance. A pass adds to it only when it is harvested.
     */
    private final AtomicLong sectionCopies = new AtomicLong();

    /**
     * Derives the per-closure section footprint from the generator's layers and sizes admission
     * from the cache capacity.
     */
    UnifiedClosureDecoration(Inputs inputs) {
        this(
                inputs,
                pristineSectionsPerClosure(inputs.generator),
                admissionLimit(inputs.terrainCache.maxEntries(),
                        pristineSectionsPerClosure(inputs.generator)),
                MAX_SPAN_CUBES);
    }

    /**
     * Uses a caller-supplied admission limit instead of one derived from the cache, and keeps the
     * default span size.
     */
    UnifiedClosureDecoration(Inputs inputs, int admissionLimit) {
        this(
                inputs,
                pristineSectionsPerClosure(inputs.generator),
                admissionLimit,
                MAX_SPAN_CUBES);
    }

    UnifiedClosureDecoration(Inputs inputs, int admissionLimit, int maxSpanCubes) {
        this(inputs, pristineSectionsPerClosure(inputs.generator), admissionLimit, maxSpanCubes);
    }

    private UnifiedClosureDecoration(
            Inputs inputs,
            int pristineSectionsPerClosure,
            int admissionLimit,
            int maxSpanCubes) {
        this.inputs = inputs;
        // Both limits must be at least one, otherwise the semaphore would block forever or span
        // splitting could not advance.
        if (admissionLimit < 1) {
            throw new IllegalArgumentException("admissionLimit must be positive");
        }
        if (maxSpanCubes < 1) {
            throw new IllegalArgumentException("maxSpanCubes must be positive");
        }
        this.pristineSectionsPerClosure = pristineSectionsPerClosure;
        this.admissionLimit = admissionLimit;
        this.maxSpanCubes = maxSpanCubes;
        // Fair, so waiting closures are admitted in arrival order.
        this.admission = new Semaphore(admissionLimit, true);
    }

    /**
     * active is the limit minus the free permits. queued is the semaphore's estimate of blocked
     * threads.
     */
    public AdmissionMetrics admissionMetrics() {
        return new AdmissionMetrics(
                admissionLimit,
                admissionLimit - admission.availablePermits(),
                admission.getQueueLength(),
                inputs.terrainCache.maxEntries(),
                inputs.terrainCache.size(),
                pristineSectionsPerClosure,
                inputs.terrainCache.computedCount(),
                sectionCopies.get());
    }

    /**
     * Sizes admission from the cache. Capacity 262144 with footprint 250 fits 1048 closures, minus
     * 1 gives 1047, capped at 3. Capacity 500 fits 2, giving 1. Capacity 200 fits 0, giving -1,
     * raised to 1.
     */
    static int admissionLimit(int cacheCapacity, int pristineSectionsPerClosure) {
        if (cacheCapacity < 1 || pristineSectionsPerClosure < 1) {
            throw new IllegalArgumentException(
                    "cache capacity and closure footprint must be positive");
        }
        var fittingFootprints = cacheCapacity / pristineSectionsPerClosure;
        // Leave headroom in the cache, never admitting fewer than one closure.
        return Math.max(1, Math.min(
                MAX_CONCURRENT_CLOSURES,
                fittingFootprints - CACHE_HEADROOM_FOOTPRINTS));
    }

    /**
     * Counts the distinct section levels covered by all layers, times a 5 by 5 block of columns.
     * For example, a layer at Y 0 with height 64 covers sections 0..3 and a layer at Y 64 with
     * height 32 covers 4..5. Merged, that is 6 levels, or 150 sections.
     */
    static int pristineSectionsPerClosure(LayeredChunkGenerator generator) {
        var ranges = new ArrayList<int[]>(generator.layers().size());
        for (var layer : generator.layers()) {
            var min = SectionPos.blockToSectionCoord(layer.minY());
            // The last block of a layer is minY + height - 1. addExact throws ArithmeticException
            // instead of wrapping on overflow.
            var max = SectionPos.blockToSectionCoord(
                    Math.addExact(layer.minY(), layer.generationHeight() - 1));
            ranges.add(new int[] {min, max});
        }
        // Merge overlapping or adjacent section ranges to count each section once.
        ranges.sort(Comparator.comparingInt(range -> range[0]));
        long unique = 0;
        var currentMin = 0;
        // currentMax below currentMin marks that no range is open yet, so the first sorted range
        // starts one.
        var currentMax = -1;
        for (var range : ranges) {
            if (currentMax < currentMin) {
                currentMin = range[0];
                currentMax = range[1];
            } else if (range[0] <= currentMax + 1) {
                currentMax = Math.max(currentMax, range[1]);
            } else {
                // A gap closes the open range and adds its length as a long before a new range
                // starts.
                unique += (long) currentMax - currentMin + 1;
                currentMin = range[0];
                currentMax = range[1];
            }
        }
        if (currentMax >= currentMin) {
            unique += (long) currentMax - currentMin + 1;
        }
        var readWidth = 5;
        // toIntExact throws if the footprint does not fit in an int.
        return Math.toIntExact(unique * readWidth * readWidth);
    }

    /**
     * Wires a decoration instance to a live server level. Structures come from a cubic start
     * provider. Each pass gets a CubeStructureManager limited to its column and cube range. The
     * pristine cache holds up to 262144 entries.
     */
    public static UnifiedClosureDecoration forLevel(ServerLevel level, LayeredChunkGenerator generator) {
        var structures = new CubicStructureStartProvider(
                generator,
                level.registryAccess(),
                level.getChunkSource().getGeneratorState(),
                level.getServer().getStructureManager(),
                level.dimension());
        var worldOptions = level.getServer().getWorldGenSettings().options();
        return new UnifiedClosureDecoration(new Inputs(
                level,
                generator,
                level.getChunkSource().randomState(),
                level.structureManager(),
                BiomeManager.obfuscateSeed(level.getSeed()),
                level.getSeed(),
                PalettedContainerFactory.create(level.registryAccess()),
                level.registryAccess(),
                (column, minCubeY, maxCubeY) -> new CubeStructureManager(
                        level,
                        worldOptions,
                        null,
                        structures,
                        column,
                        minCubeY,
                        maxCubeY),
                new PristineTerrainCache(262_144)));
    }

    /**
     * Decorate cubes {@code minCubeY..maxCubeY} of the given master chunk once an
     * admission permit is available.
     */
    public void run(WorldGenLevel backing, ChunkAccess chunk, int minCubeY, int maxCubeY) {
        // Blocks the calling thread until a permit is free. Decoration itself runs on the pass
        // pool while this thread waits on the joins.
        withAdmission(() -> runAdmitted(backing, chunk, minCubeY, maxCubeY));
    }

    /** Run the closure while holding one admission permit. */
    void withAdmission(Runnable closure) {
        Objects.requireNonNull(closure, "closure");
        // acquired ensures that finally releases only a permit actually taken. An interrupted wait
        // must not release someone else's permit.
        var acquired = false;
        try {
            admission.acquire();
            acquired = true;
            closure.run();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and rethrows the interruption as an unchecked
            // CancellationException with the original as its cause. Exceptions from the closure
            // pass through after the permit is released.
            Thread.currentThread().interrupt();
            var cancelled = new CancellationException(
                    "Interrupted while waiting for unified closure admission");
            cancelled.initCause(interrupted);
            throw cancelled;
        } finally {
            if (acquired) admission.release();
        }
    }

    /**
     * Splits the range into spans of consecutive cubes that have layers, each at most maxSpanCubes
     * long. Empty cubes are skipped and end a span. For example, with a limit of 32 and all of
     * -4..40 non-empty, the spans are [-4,27] and [28,40]. If cube 5 of 0..10 is empty, the spans
     * are [0,4] and [6,10].
     */
    private void runAdmitted(WorldGenLevel backing, ChunkAccess chunk, int minCubeY, int maxCubeY) {
        var column = chunk.getPos();
        var spans = new ArrayList<int[]>();
        var cube = minCubeY;
        while (cube <= maxCubeY) {
            while (cube <= maxCubeY
                    && inputs.generator.layerIndicesForCube(
                            CubePos.of(column.x(), cube, column.z())).isEmpty()) cube++;
            if (cube > maxCubeY) break;
            var first = cube;
            while (cube <= maxCubeY
                    && cube - first < maxSpanCubes
                    && !inputs.generator.layerIndicesForCube(
                            CubePos.of(column.x(), cube, column.z())).isEmpty()) cube++;
            spans.add(new int[] {first, cube - 1});
        }
        // The memo is local to one run. Concurrent passes that need the same section share one
        // lookup through computeIfAbsent instead of each asking the cache.
        var memo = new ConcurrentHashMap<Long, LevelChunkSection>();
        CubeWorldGenRegion.TerrainSource terrain = (x, z, y) -> memo.computeIfAbsent(
                pack(x, y, z), key -> pristineSection(inputs, x, z, y));
        var kernel = new CubeDecorationKernel(
                inputs.generator,
                inputs.registries,
                terrain,
                inputs.structureManagers,
                inputs.randomState,
                inputs.worldSeed,
                inputs.containerFactory,
                inputs.level);
        // Every pass is submitted before any join, so the spans decorate in parallel up to the
        // pool size.
        var passes = new ArrayList<CompletableFuture<CubeDecorationKernel.DecoratedCubeSpan>>(spans.size());
        for (var span : spans) {
            passes.add(CompletableFuture.supplyAsync(
                    () -> kernel.decorate(column, span[0], span[1]), PASS_EXECUTOR));
        }
        RuntimeException failure = null;
        // Joins in span order, so harvesting proceeds from the lowest span upward. After the first
        // failure, later passes are still joined but not harvested, and every pass has finished
        // when the method leaves. Spans harvested before the failure stay written.
        for (var index = 0; index < passes.size(); index++) {
            CubeDecorationKernel.DecoratedCubeSpan result;
            try {
                result = passes.get(index).join();
            } catch (CancellationException | CompletionException incomplete) {
                // Remember the first failure but still wait for the remaining passes.
                if (failure == null) failure = incomplete;
                continue;
            }
            if (failure != null) continue;
            sectionCopies.addAndGet(result.sectionCopies());
            // Writes that the kernel dropped are not applied. Only their count and first position
            // are logged.
            if (!result.swallowedWrites().isEmpty()) {
                Mc3.LOGGER.warn(
                        "Unified closure decoration of {} [{}, {}] dropped {} out-of-window writes "
                                + "(first at {}): a feature outreached its vertical origin halo",
                        column,
                        result.minCubeY(),
                        result.maxCubeY(),
                        result.swallowedWrites().size(),
                        result.swallowedWrites().getFirst().pos());
            }
            harvest(inputs, result, backing, chunk);
        }
        // A failed run rethrows the first CompletionException or CancellationException and leaves
        // the chunk without markUnsaved.
        if (failure != null) throw failure;
        chunk.markUnsaved();
    }

    /**
     * Looks the section up in the shared cache under its own key. On a miss, the cache is given
     * the keys of the whole terrain batch and a future that generates the batch through the
     * carvers and lists its sections in cube order.
     */
    private static LevelChunkSection pristineSection(
            Inputs inputs, int x, int z, int y) {
        return inputs.terrainCache.sectionBatch(
                pack(x, y, z),
                terrainBatchKeys(x, y, z),
                () -> inputs.generator.fillCubeBatchThroughCarvers(
                        Blender.empty(),
                        inputs.randomState,
                        inputs.carverStructures,
                        CubePos.of(x, y, z),
                        inputs.biomeZoomSeed,
                        inputs.worldSeed)
                        .thenApply(cubes -> {
                            var sections = new ArrayList<LevelChunkSection>(cubes.size());
                            for (var cube : cubes) sections.add(cube.section());
                            return sections;
                        }));
    }

    // Keys of the four cubes generated together with the requested one.
    private static long[] terrainBatchKeys(int x, int y, int z) {
        // The batch start depends only on y's batch, so every cube of one batch produces the same
        // key array.
        var minCubeY = LayeredChunkGenerator.terrainBatchMinCubeY(y);
        var keys = new long[LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE];
        for (var index = 0; index < keys.length; index++)
            keys[index] = pack(x, minCubeY + index, z);
        return keys;
    }

    /**
     * Merges one decorated span into the master chunk and schedules its ticks and entities on the
     * backing level. Each step throws IllegalStateException as soon as anything lies outside the
     * span's column or cube range.
     */
    static void harvest(
            Inputs inputs,
            CubeDecorationKernel.DecoratedCubeSpan result,
            WorldGenLevel backing,
            ChunkAccess chunk) {
        var column = chunk.getPos();
        if (!result.column().equals(column)) {
            throw new IllegalStateException(
                    "Unified closure harvest for " + result.column()
                            + " cannot write master column " + column);
        }
        var cursor = new BlockPos.MutableBlockPos();
        for (var entry : result.sections().entrySet()) {
            // Sections outside the decorated span are rejected, so a pass can write only its own
            // cubes.
            if (entry.getKey() < result.minCubeY() || entry.getKey() > result.maxCubeY()) {
                throw new IllegalStateException(
                        "Unified closure harvest cube " + entry.getKey()
                                + " is outside target span [" + result.minCubeY()
                                + ", " + result.maxCubeY() + "]");
            }
            // A span can be valid yet fall outside the chunk's section array, which is checked
            // separately.
            var index = chunk.getSectionIndexFromSectionY(entry.getKey());
            if (index < 0 || index >= chunk.getSections().length) {
                throw new IllegalStateException(
                        "Unified closure harvest cube " + entry.getKey()
                                + " is outside the master column " + column);
            }
            // Give the chunk its own copy of a shared section before writing into it.
            CanonicalChunkSections.detachIfShared(chunk, index);
            var target = chunk.getSections()[index];
            var decorated = entry.getValue();
            var minY = SectionPos.sectionToBlockCoord(entry.getKey());
            for (var y = 0; y < 16; y++) {
                for (var z = 0; z < 16; z++) {
                    for (var x = 0; x < 16; x++) {
                        var state = decorated.getBlockState(x, y, z);
                        // Only positions whose state differs from the current section are set.
                        // Untouched blocks cost a comparison, not a write.
                        if (target.getBlockState(x, y, z) != state) {
                            chunk.setBlockState(
                                    cursor.set(column.getMinBlockX() + x, minY + y, column.getMinBlockZ() + z),
                                    state,
                                    0);
                        }
                    }
                }
            }
        }
        // Pending NBT is applied unless a live block entity exists at the same position
        // and the NBT does not name a known block-entity type.
        result.blockEntityNbts().forEach((position, tag) -> {
            // The NBT is applied when no live block entity is pending at that position, or when
            // its id names a registered block-entity type. For example, a live entity plus NBT
            // without a known id skips the NBT and leaves the position to the loop below.
            requireHarvestPosition(result, column, position, "block-entity NBT");
            // Runs after the block writes, so the check sees the decorated block at that position.
            requireBlockEntityHost(chunk, column, position);
            if (!result.blockEntities().containsKey(position)
                    || concreteBlockEntityNbt(tag)) chunk.setBlockEntityNbt(tag);
        });
        result.blockEntities().forEach((position, entity) -> {
            requireHarvestPosition(result, column, position, "block entity");
            requireBlockEntityHost(chunk, column, position);
            // Concrete pending NBT for this position takes precedence over the live object.
            var pendingNbt = result.blockEntityNbts().get(position);
            // Concrete NBT was already applied above, so the live object must not overwrite it.
            if (pendingNbt != null && concreteBlockEntityNbt(pendingNbt)) return;
            // Saves the kernel's entity with full metadata and reloads it against the master
            // chunk's block state, producing an entity bound to this chunk. A null result means
            // the type cannot be rebuilt and aborts the harvest.
            var translated = BlockEntity.loadStatic(
                    position,
                    chunk.getBlockState(position),
                    entity.saveWithFullMetadata(inputs.registries),
                    inputs.registries);
            if (translated == null) {
                throw new IllegalStateException(
                        "Could not translate unified closure block entity at "
                                + position + " into " + column);
            }
            chunk.setBlockEntity(translated);
        });
        // Ticks are scheduled on the backing level rather than the chunk. Their delay comes from
        // rebaseDelay.
        for (var tick : result.blockTicks()) {
            requireHarvestPosition(result, column, tick.pos(), "block tick");
            backing.getBlockTicks().schedule(backing.createTick(
                    tick.pos(),
                    tick.type(),
                    rebaseDelay(tick),
                    tick.priority()));
        }
        for (var tick : result.fluidTicks()) {
            requireHarvestPosition(result, column, tick.pos(), "fluid tick");
            backing.getFluidTicks().schedule(backing.createTick(
                    tick.pos(),
                    tick.type(),
                    rebaseDelay(tick),
                    tick.priority()));
        }
        // Each entity's block position must fall inside the span before it is added to the backing
        // level.
        result.entities().forEach(entity -> {
            requireHarvestPosition(result, column, entity.blockPosition(), "entity");
            backing.addFreshEntity(entity);
        });
        // Post-processing marks use the same span and section-index checks as the block sections.
        // Empty arrays are skipped.
        result.postProcessing().forEach((cubeY, packed) -> {
            if (cubeY < result.minCubeY() || cubeY > result.maxCubeY()) {
                throw new IllegalStateException(
                        "Unified closure post-processing cube " + cubeY
                                + " is outside target span [" + result.minCubeY()
                                + ", " + result.maxCubeY() + "]");
            }
            var index = chunk.getSectionIndexFromSectionY(cubeY);
            if (index < 0 || index >= chunk.getSections().length) {
                throw new IllegalStateException(
                        "Unified closure post-processing cube " + cubeY
                                + " is outside master column " + column);
            }
            if (packed.length > 0) {
                chunk.addPackedPostProcess(new ShortArrayList(packed), index);
            }
        });
    }

    /**
     * True only when the id string parses and names a registered block-entity type.
     */
    static boolean concreteBlockEntityNbt(CompoundTag tag) {
        var type = Identifier.tryParse(tag.getStringOr("id", ""));
        return type != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type);
    }

    private static void requireHarvestPosition(
            CubeDecorationKernel.DecoratedCubeSpan result,
            ChunkPos column,
            BlockPos position,
            String producer) {
        // Column membership compares block coordinates shifted to section coordinates. For
        // example, x = -1 maps to section -1, and x = 16 maps to section 1.
        var cubeY = SectionPos.blockToSectionCoord(position.getY());
        if (SectionPos.blockToSectionCoord(position.getX()) != column.x()
                || SectionPos.blockToSectionCoord(position.getZ()) != column.z()
                || cubeY < result.minCubeY()
                || cubeY > result.maxCubeY()) {
            throw new IllegalStateException("Unified closure " + producer + " at "
                    + position + " is outside target " + column + " ["
                    + result.minCubeY() + ", " + result.maxCubeY() + "]");
        }
    }

    private static void requireBlockEntityHost(
            ChunkAccess chunk, ChunkPos column, BlockPos position) {
        // The chunk's block at the position must be one that can host a block entity, otherwise
        // the entity or NBT would be orphaned.
        if (!chunk.getBlockState(position).hasBlockEntity()) {
            throw new IllegalStateException("Unified closure block entity at "
                    + position + " has no hosting block in " + column);
        }
    }

    /**
     * Passes the tick's trigger tick through as the delay. toIntExact throws if it exceeds the int
     * range.
     */
    private static int rebaseDelay(ScheduledTick<?> tick) {
        return Math.toIntExact(tick.triggerTick());
    }

    /**
     * Uses SectionPos packing, so memo keys and cache keys share one layout.
     */
    static long pack(int x, int y, int z) {
        return SectionPos.asLong(x, y, z);
    }
}
