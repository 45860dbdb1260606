/*
 * Generates terrain as a vertical stack of layers, each backed by its own NoiseBasedChunkGenerator
 * delegate, and translates between world Y and each layer's generator Y using the layer's shift.
 * Column calls (biomes, noise, surface, carvers, structures, decoration) act on the layers chosen
 * by the current thread's LayerGenerationScope, or on all layers when no scope is open. Each layer
 * is generated in its own coordinates and merged back into the master chunk. Cube calls build one
 * LevelChunkSection from per-layer scratch chunks instead. initLayerStates must run before any
 * generation, because it sets the per-layer random states and the container factory that
 * requireContainerFactory checks for.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.UnifiedClosureDecoration;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortLists;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Util;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.FeatureCountTracker;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

public class LayeredChunkGenerator extends ChunkGenerator {
    /**
     * Used only by effectiveSettings. A TRANSLATED layer whose generation height is more than 16
     * times its source noise height gets a bedrock-only surface rule. For example, a source height
     * of 384 sets the limit at 6144 blocks.
     */
    private static final int TRANSLATED_SURFACE_HEIGHT_RATIO_THRESHOLD = 16;
    /**
     * Number of blocks added above and below a cube, or a terrain batch, to form its context
     * slice, so surface building sees terrain beyond the rows it returns. A batch covering 64..127
     * gets a context of 32..159 before clipping to the layer.
     */
    static final int CUBE_SURFACE_GUARD = 32;
    /** Number of cube rows generated together in one terrain batch. */
    public static final int CUBE_TERRAIN_BATCH_SIZE = 4;

    /** Vertical feature-origin halo, in cubes. */
    public static final int CUBE_FEATURE_ORIGIN_VERTICAL_HALO_CUBES = 2;
    /** Bounded retry budget for decoration snapshots that race a concurrent feature merge. */
    static final int MAX_DECORATION_MERGE_ATTEMPTS = 4;
    /**
     * Only the layer list is serialized. The constructor rebuilds the biome source, the primary
     * index and the index table from that list, so they never need to be stored.
     */
    public static final MapCodec<LayeredChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Layer.STACK_CODEC
            .fieldOf("layers")
            .forGetter(LayeredChunkGenerator::layers))
            .apply(i, LayeredChunkGenerator::new));

    /**
     * Immutable copy in configured order. layerIndexForCube does a binary search and
     * layerIndicesForCube stops early, so both rely on this list being ordered by ascending minY
     * with no overlaps.
     */
    private final List<Layer> layers;
    private final LayeredBiomeSource layeredBiomeSource;
    /**
     * Index of the first layer flagged primary, or 0 when no layer is flagged. The primary layer
     * drives sea level, base height, spawn height and the first structure attempt.
     */
    private final int primaryIndex;
    /**
     * Holds 0..n-1. It is returned when no scope is active, so every layer-aware call runs on
     * every layer by default.
     */
    private final int[] allLayerIndices;
    /**
     * Innermost open scope on this thread. Each scope keeps a link to the scope it replaced, so
     * nested scopes form a stack.
     */
    private final ThreadLocal<LayerGenerationScope> activeLayerScope = new ThreadLocal<>();
    /**
     * Built on first use by layerRuntime(). It is volatile so that a thread reading it outside the
     * lock sees a fully built runtime.
     */
    private volatile @Nullable LayerRuntime layerRuntime;
    /**
     * Null until initLayerStates runs. Before then randomStateFor returns the caller's fallback
     * state.
     */
    private volatile @Nullable List<RandomState> layerRandomStates;
    /**
     * Set by initLayerStates. Every path that creates sections or proto chunks goes through
     * requireContainerFactory, which fails while this is null.
     */
    private volatile @Nullable PalettedContainerFactory containerFactory;
    /**
     * Both cube terrain paths call share on this with a TerrainBatchKey and a supplier that runs
     * generateTerrainBatch. Requests with equal keys can therefore reuse one scratch chunk instead
     * of generating the batch again.
     */
    private final InFlightTerrainWork<TerrainBatchKey, ProtoChunk> terrainWork =
            new InFlightTerrainWork<>();
    /**
     * Created at most once, by the first unified-mode decoration, through a compare-and-set.
     * Reading it before then gives null.
     */
    private final AtomicReference<UnifiedClosureDecoration> unifiedClosureDecoration =
            new AtomicReference<>();

    /**
     * Parallel per-layer lists, all indexed by layer index, with one entry per configured layer.
     * They are created together so they stay aligned.
     */
    private record LayerRuntime(List<NoiseBasedChunkGenerator> delegates,
                                List<LayerHeightAccessor> generationAccessors,
                                List<NoiseGeneratorSettings> effectiveSettings,
                                List<List<FeatureSorter.StepFeatureData>> featuresPerStep) {
        /**
         * Walks the layers once. For each layer it builds the effective settings, a delegate over
         * a LayerBiomeSource for that layer, a height accessor over the layer's generation range,
         * and the per-step feature lists sorted from the layer's possible biomes. All four lists
         * are returned as immutable copies.
         */
        private static LayerRuntime create(List<Layer> layers) {
            List<NoiseBasedChunkGenerator> delegates = new ArrayList<>(layers.size());
            List<LayerHeightAccessor> accessors = new ArrayList<>(layers.size());
            List<NoiseGeneratorSettings> settings = new ArrayList<>(layers.size());
            List<List<FeatureSorter.StepFeatureData>> featuresPerStep = new ArrayList<>(layers.size());
            for (Layer layer : layers) {
                layer.requireRepeatableBand();
                // The delegate receives exactly these effective settings, so its noise range
                // matches the padded, cell-aligned span that effectiveNoiseSettings computes.
                NoiseGeneratorSettings effective = LayeredChunkGenerator.effectiveSettings(layer);
                NoiseBasedChunkGenerator delegate = new NoiseBasedChunkGenerator(new LayerBiomeSource(layer), Holder.direct(effective));
                delegates.add(delegate);
                accessors.add(new LayerHeightAccessor(layer.generationMinY(), layer.generationHeight()));
                settings.add(effective);
                featuresPerStep.add(FeatureSorter.buildFeaturesPerStep(List.copyOf(layer.biomeSource().possibleBiomes()),
                        biome -> biome.value().getGenerationSettings().features(), true));
            }
            return new LayerRuntime(List.copyOf(delegates), List.copyOf(accessors), List.copyOf(settings), List.copyOf(featuresPerStep));
        }
    }

    /**
     * LEGACY_CLIPPED layers keep their source settings unchanged. Other layers get a copy in which
     * only the noise geometry, and sometimes the surface rule, differ; every other field is
     * carried over from the source.
     */
    private static NoiseGeneratorSettings effectiveSettings(Layer layer) {
        NoiseGeneratorSettings source = layer.settings().value();
        if (layer.verticalMode() == LayerVerticalMode.LEGACY_CLIPPED) {
            return source;
        }
        SurfaceRules.RuleSource surfaceRule = source.surfaceRule();
        // Applies only to TRANSLATED layers that are very tall compared with their source noise
        // height, as set by the ratio constant.
        if (layer.verticalMode() == LayerVerticalMode.TRANSLATED
                && layer.generationHeight() > source.noiseSettings().height() * TRANSLATED_SURFACE_HEIGHT_RATIO_THRESHOLD) {
            // The source surface rule is dropped entirely. The first rule places bedrock in a
            // gradient over the top five blocks, and the second does the same over the bottom
            // five, so no other surface blocks are placed.
            surfaceRule = SurfaceRules.sequence(
                    SurfaceRules.ifTrue(
                            SurfaceRules.not(SurfaceRules.verticalGradient(
                                    "mc3_bedrock_roof",
                                    VerticalAnchor.belowTop(5),
                                    VerticalAnchor.belowTop(0)
                            )),
                            SurfaceRules.state(Blocks.BEDROCK.defaultBlockState())
                    ),
                    SurfaceRules.ifTrue(
                            SurfaceRules.verticalGradient(
                                    "mc3_bedrock_floor",
                                    VerticalAnchor.aboveBottom(0),
                                    VerticalAnchor.aboveBottom(5)
                            ),
                            SurfaceRules.state(Blocks.BEDROCK.defaultBlockState())
                    )
            );
        }
        NoiseSettings effectiveNoise = effectiveNoiseSettings(layer);
        return new NoiseGeneratorSettings(
                effectiveNoise,
                source.defaultBlock(),
                source.defaultFluid(),
                source.noiseRouter(),
                surfaceRule,
                source.spawnTarget(),
                source.seaLevel(),
                source.disableMobGeneration(),
                source.isAquifersEnabled(),
                source.oreVeinsEnabled(),
                source.useLegacyRandomSource()
        );
    }

    /**
     * Computed in long so that subtracting the shift cannot overflow before the range is checked.
     * Math.toIntExact then throws if the aligned range does not fit in an int.
     */
    static NoiseSettings effectiveNoiseSettings(Layer layer) {
        NoiseSettings source = layer.settings().value().noiseSettings();
        if (layer.verticalMode() == LayerVerticalMode.LEGACY_CLIPPED) {
            return source;
        }
        // Align the padded generator-coordinate span outward to the noise cell grid.
        // Boundary cells are sampled whole and clipped when copied.
        int cellHeight = source.getCellHeight();
        // Subtracting the shift turns a world Y into a generator Y. The max bound is made
        // exclusive by adding one before the shift.
        long generatorPaddedMin = (long) layer.paddedMinY() - layer.shift();
        long generatorPaddedMaxExclusive = (long) layer.paddedMaxY() + 1 - layer.shift();
        // Example with shift 0 and cell height 8: a padded span of -70..329 becomes generator
        // -70..330 exclusive. That aligns to -72..336, which gives a minY of -72 and a height of
        // 408.
        long effectiveMin = alignDown(generatorPaddedMin, cellHeight);
        long effectiveMaxExclusive = alignUp(generatorPaddedMaxExclusive, cellHeight);

        return new NoiseSettings(
                Math.toIntExact(effectiveMin),
                Math.toIntExact(effectiveMaxExclusive - effectiveMin),
                source.noiseSizeHorizontal(),
                source.noiseSizeVertical()
        );
    }

    /**
     * floorDiv rounds toward negative infinity, so negative values move down as well. For example,
     * -70 with alignment 8 gives -72, not -64.
     */
    private static long alignDown(long value, int alignment) {
        return Math.floorDiv(value, alignment) * alignment;
    }

    /**
     * Rounds up by flooring the negated value. For example, 330 with alignment 8 gives
     * -floorDiv(-330, 8) * 8 = 42 * 8 = 336. Exact multiples are returned unchanged.
     */
    private static long alignUp(long value, int alignment) {
        return -Math.floorDiv(-value, alignment) * alignment;
    }

    public LayeredChunkGenerator(List<Layer> layers) {
        // The same biome source instance is passed to super and kept in layeredBiomeSource. That
        // way initLayerStates can install layer samplers on the source the generator actually
        // uses.
        this(layers, new LayeredBiomeSource(layers));
    }

    private LayeredChunkGenerator(List<Layer> layers, LayeredBiomeSource biomeSource) {
        super(biomeSource);
        this.layers = List.copyOf(layers);
        this.layeredBiomeSource = biomeSource;
        int primary = 0;
        // The first primary layer wins. If none is flagged, primary stays 0.
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).primary()) {
                primary = i;
                break;
            }
        }
        this.primaryIndex = primary;
        this.allLayerIndices = new int[this.layers.size()];
        java.util.Arrays.setAll(this.allLayerIndices, index -> index);
    }

    private LayerRuntime layerRuntime() {
        // Double-checked locking on this. The volatile read skips the lock once the runtime
        // exists, and the second read inside the lock stops two threads from each building one.
        LayerRuntime runtime = layerRuntime;
        if (runtime == null) {
            synchronized (this) {
                runtime = layerRuntime;
                if (runtime == null) {
                    runtime = LayerRuntime.create(layers);
                    layerRuntime = runtime;
                }
            }
        }
        return runtime;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public List<Layer> layers() {
        return layers;
    }

    public int primaryLayerIndex() {
        return primaryIndex;
    }

    public Layer primaryLayer() {
        return layers.get(primaryIndex);
    }

    public OptionalInt layerIndexAt(int blockY) {
        // Linear scan that returns the first layer whose span contains blockY. Gaps between layers
        // give an empty result.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).contains(blockY)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** Finds a layer by its stable key rather than by its list position. */
    public OptionalInt layerIndexForStableKey(String stableKey) {
        // Matches on the stable key, so the result follows the layer even if its position in the
        // list changes between configurations.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).stableKey().equals(stableKey)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Returns the layers whose vertical spans intersect a block-coordinate range.
     */
    public IntSet layerIndicesIntersecting(int minBlockY, int maxBlockY) {
        // An inverted range is rejected rather than treated as empty. Each call returns a new
        // mutable set.
        if (minBlockY > maxBlockY) {
            throw new IllegalArgumentException("Minimum y must not exceed maximum y");
        }
        IntSet set = new IntArraySet();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).intersects(minBlockY, maxBlockY)) {
                set.add(i);
            }
        }
        return set;
    }

    public LayerGenerationScope selectLayers(IntSet layerIndices) {
        // Converts to an array and goes through the varargs overload, so validation and sorting
        // are the same for both entry points.
        return selectLayers(layerIndices.toIntArray());
    }

    public LayerGenerationScope selectLayers(int... layerIndices) {
        // Indices are checked against the layer count, duplicates are dropped by the set, and the
        // result is sorted ascending. Constructing the scope installs it on this thread
        // immediately, so callers should open it in try-with-resources. An empty index list yields
        // a scope in which layer-aware calls do nothing.
        IntSet set = new IntArraySet();
        for (int index : layerIndices) {
            if (index < 0 || index >= layers.size()) {
                throw new IndexOutOfBoundsException("Layer index " + index + " outside 0.." + (layers.size() - 1));
            }
            set.add(index);
        }
        int[] selected = set.toIntArray();
        java.util.Arrays.sort(selected);
        return new LayerGenerationScope(selected);
    }

    public LayerGenerationScope selectLayersIntersecting(int minBlockY, int maxBlockY) {
        return selectLayers(layerIndicesIntersecting(minBlockY, maxBlockY));
    }

    private int[] selectedLayerIndices() {
        // Returns the shared array itself, not a copy. Callers that hand it to asynchronous work
        // clone it first, because the scope can change before that work runs.
        LayerGenerationScope scope = activeLayerScope.get();
        return scope == null ? allLayerIndices : scope.selectedIndices;
    }

    /**
     * Restricts layer-aware generation calls on the current thread to the selected layers.
     * Scopes nest, and must close in reverse order on the thread that opened them.
     */
    public final class LayerGenerationScope implements AutoCloseable {
        /**
         * Fixed at construction. close() refuses to run on any other thread, because the
         * thread-local stack belongs to this thread.
         */
        private final Thread owner = Thread.currentThread();
        private final int[] selectedIndices;
        /**
         * Scope that was active when this one opened. close() restores it, which is what lets
         * scopes nest.
         */
        private final @Nullable LayerGenerationScope previous;
        /**
         * Makes a second close() a no-op, so try-with-resources combined with an explicit close
         * does not throw.
         */
        private boolean closed;

        private LayerGenerationScope(final int[] selectedIndices) {
            this.selectedIndices = selectedIndices;
            // Captures the current top before pushing, so a nested scope can hand control back to
            // its parent.
            this.previous = activeLayerScope.get();
            activeLayerScope.set(this);
        }

        @Override
        public void close() {
            // The checks run in this order: repeated close returns at once, then the owning thread
            // is checked, then the scope must still be on top. Closing an outer scope while an
            // inner one is open throws.
            if (closed) {
                return;
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Layer generation scope closed from a different thread");
            }
            if (activeLayerScope.get() != this) {
                throw new IllegalStateException("Layer generation scopes must close in reverse order");
            }
            // With no parent the thread-local is removed rather than set to null, so the thread
            // holds no stale entry.
            if (previous == null) {
                activeLayerScope.remove();
            } else {
                activeLayerScope.set(previous);
            }
            closed = true;
        }
    }

    public RandomState initLayerStates(HolderGetter<NormalNoise.NoiseParameters> noises, long seed, PalettedContainerFactory containerFactory) {
        // Creates one RandomState per layer from that layer's effective settings, all with the
        // same seed. It stores them with the container factory and gives their samplers to the
        // layered biome source. The primary layer's state is returned, so the caller gets the
        // primary layer's state as the level's main random state.
        LayerRuntime runtime = layerRuntime();
        List<RandomState> states = new ArrayList<>(layers.size());
        for (NoiseGeneratorSettings settings : runtime.effectiveSettings()) {
            states.add(RandomState.create(settings, noises, seed));
        }
        this.layerRandomStates = List.copyOf(states);
        this.containerFactory = containerFactory;
        layeredBiomeSource.setLayerSamplers(states.stream().map(RandomState::sampler).toList());

        return states.get(primaryIndex);
    }

    private RandomState randomStateFor(int index, RandomState fallback) {
        // Reads the volatile list once. Before initLayerStates has run, the caller's fallback
        // state is used for every layer.
        List<RandomState> states = this.layerRandomStates;
        return states != null ? states.get(index) : fallback;
    }

    private PalettedContainerFactory requireContainerFactory() {
        // Every generation path needs sections or proto chunks built with this factory, so
        // generation before initLayerStates fails here rather than later.
        PalettedContainerFactory factory = containerFactory;
        if (factory == null) {
            throw new IllegalStateException("LayeredChunkGenerator was not initialized with layer states before generation");
        }
        return factory;
    }

    private static ProtoChunk setLayerNoiseShift(ProtoChunk chunk, Layer layer) {
        // The shift goes to chunks that implement LayerNoiseShiftAccess. Any other chunk is
        // accepted only for a layer with shift 0, where no translation is needed.
        if (chunk instanceof LayerNoiseShiftAccess access) {
            access.mc3$setLayerNoiseShift(layer.shift());
        } else if (layer.shift() != 0) {
            throw new IllegalStateException("Translated layer noise requires ProtoChunkLayerNoiseShiftMixin");
        }
        return chunk;
    }

    /**
     * Builds a ProtoChunk in layer-native coordinates over the master chunk's column.
     * sectionOffset maps native section index 0 to a master section index; for example, layer minY
     * 320 on a master with minY -64 gives (320 - -64) >> 4 = 24.
     */
    private GenerationLayerView createLayerView(ChunkAccess master, int layerIndex, RandomState randomState) {
        Layer layer = layers.get(layerIndex);
        int sectionOffset = (layer.minY() - master.getMinY()) >> 4;
        LayerHeightAccessor accessor = layerRuntime().generationAccessors().get(layerIndex);
        LevelChunkSection[] view = new LevelChunkSection[accessor.getSectionsCount()];
        // A layer whose shift is not section-aligned works on private tracked sections;
        // an aligned layer works directly on the master's sections.
        boolean detached = (layer.shift() & 15) != 0;
        if (detached) {
            LayerBiomeSource biomeSource = new LayerBiomeSource(layer);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            for (int i = 0; i < view.length; i++) {
                int nativeSectionY = accessor.getSectionYFromSectionIndex(i);
                TrackingSection section = new TrackingSection(requireContainerFactory());
                // Detached sections get biomes from the layer's own biome source at native quart
                // Y. The master keeps the layered biome source's results.
                section.fillBiomesFromNoise(biomeSource, layerState.sampler(),
                        QuartPos.fromBlock(master.getPos().getMinBlockX()),
                        QuartPos.fromSection(nativeSectionY),
                        QuartPos.fromBlock(master.getPos().getMinBlockZ()));
                view[i] = section;
            }
            // Runs before markClean, so these copies are not recorded as writes.
            copyWorldRowsToNative(master, layer, accessor, view);
            // The copied world rows are the starting state; only later writes are tracked
            // for merging back into the master.
            for (LevelChunkSection section : view) {
                ((TrackingSection) section).markClean();
            }
        } else {
            for (int i = 0; i < view.length; i++) {
                // Aligned views share the master's section objects after detachIfShared, so
                // surface and carver writes land in the master directly, and finishLayerView only
                // has to move post-processing.
                view[i] = CanonicalChunkSections.detachIfShared(master, i + sectionOffset);
            }
        }
        // Fresh tick containers are used. finishLayerView transfers blocks and post-processing
        // back to the master, not ticks.
        ProtoChunk chunk = setLayerNoiseShift(new ProtoChunk(master.getPos(), UpgradeData.EMPTY, view,
                new ProtoChunkTicks(), new ProtoChunkTicks(), accessor, requireContainerFactory(), null), layer);
        return new GenerationLayerView(master, chunk, layer, accessor, sectionOffset, detached);
    }

    /**
     * Fills each native row from the world row at native Y plus shift. Math.addExact throws
     * instead of wrapping if the shift overflows. Rows are written with locking off, because the
     * sections are private to this view.
     */
    private static void copyWorldRowsToNative(ChunkAccess master, Layer layer,
                                              LayerHeightAccessor accessor,
                                              LevelChunkSection[] nativeSections) {
        BlockPos.MutableBlockPos worldPos = new BlockPos.MutableBlockPos();
        int minX = master.getPos().getMinBlockX();
        int minZ = master.getPos().getMinBlockZ();
        for (int nativeY = accessor.getMinY(); nativeY <= accessor.getMaxY(); nativeY++) {
            int worldY = Math.addExact(nativeY, layer.shift());
            LevelChunkSection target = nativeSections[accessor.getSectionIndex(nativeY)];
            int localY = nativeY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    target.setBlockState(x, localY, z,
                            master.getBlockState(worldPos.set(minX + x, worldY, minZ + z)), false);
                }
            }
        }
    }

    /**
     * Aligned views already wrote into the master, so only post-processing is moved. Detached
     * views publish each tracked block and then their shifted post-processing positions.
     */
    private static void finishLayerView(GenerationLayerView view) {
        if (!view.detached) {
            transferPostProcessing(view.chunk, view.master, view.sectionOffset);
            return;
        }
        BlockPos.MutableBlockPos worldPos = new BlockPos.MutableBlockPos();
        int minX = view.master.getPos().getMinBlockX();
        int minZ = view.master.getPos().getMinBlockZ();
        for (int sectionIndex = 0; sectionIndex < view.chunk.getSectionsCount(); sectionIndex++) {
            TrackingSection section = (TrackingSection) view.chunk.getSection(sectionIndex);
            int nativeSectionY = view.chunk.getSectionYFromSectionIndex(sectionIndex);
            int sectionMinY = SectionPos.sectionToBlockCoord(nativeSectionY);
            // Walks only the blocks written after markClean. The bit index packs x in bits 0..3, z
            // in bits 4..7 and local y in bits 8..11; for example, 0x3A5 is x 5, z 10, y 3.
            for (int packed = section.nextDirtyBlock(0); packed >= 0;
                 packed = section.nextDirtyBlock(packed + 1)) {
                int x = packed & 15;
                int z = (packed >>> 4) & 15;
                int localY = (packed >>> 8) & 15;
                int nativeY = sectionMinY + localY;
                // Tracked sections cover whole 16-block sections, but the accessor's height may
                // end partway through one. Rows outside it are not part of the layer and are not
                // published.
                if (!view.accessor.isInsideBuildHeight(nativeY)) {
                    continue;
                }
                int worldY = Math.addExact(nativeY, view.layer.shift());
                BlockState state = section.getBlockState(x, localY, z);
                BlockState current = view.master.getBlockState(worldPos.set(minX + x, worldY, minZ + z));
                // Block states are compared by reference because each state is a single shared
                // instance. Rows the layer wrote back to the same state skip the master write.
                if (state != current) {
                    // A conflict means another writer changed this position after the view was
                    // copied. Publishing would silently overwrite that write, so the stage fails
                    // instead.
                    if (!canMergeTrackedState(section.initialState(packed), current, state)) {
                        throw new IllegalStateException(
                                "Translated layer stage conflicted with a newer write at " + worldPos);
                    }
                    view.master.setBlockState(worldPos, state, 0);
                }
            }
        }
        transferTranslatedPostProcessing(view.chunk, view.master, view.layer);
    }

    /**
     * A tracked write may be published when the master still holds the tracked initial
     * state or already holds the desired state.
     */
    static boolean canMergeTrackedState(BlockState initial, BlockState current, BlockState desired) {
        // Example: the view saw stone and wrote air. If the master still holds stone, or already
        // holds air, the merge proceeds. If the master now holds dirt, another writer got there
        // first and the merge is refused.
        return current == initial || current == desired;
    }

    /**
     * Forwards post-processing positions, translated to world Y, that fall inside the layer's span.
     */
    private static void transferTranslatedPostProcessing(ProtoChunk from, ChunkAccess to, Layer layer) {
        // Each packed offset is unpacked against its native section, moved by the shift, and kept
        // only if the world Y lies inside the layer. Positions the layer generated outside its
        // world span are dropped.
        ShortList[] postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        ChunkPos chunkPos = to.getPos();
        for (int sectionIndex = 0; sectionIndex < postProcessing.length; sectionIndex++) {
            ShortList packedPositions = postProcessing[sectionIndex];
            if (packedPositions == null || packedPositions.isEmpty()) {
                continue;
            }
            int nativeSectionY = from.getSectionYFromSectionIndex(sectionIndex);
            for (int packedIndex = 0; packedIndex < packedPositions.size(); packedIndex++) {
                short packed = packedPositions.getShort(packedIndex);
                BlockPos worldPos = translatedPostProcessingPosition(packed, nativeSectionY, chunkPos, layer);
                if (layer.contains(worldPos.getY())) {
                    to.markPosForPostProcessing(worldPos);
                }
            }
        }
    }

    static BlockPos translatedPostProcessingPosition(short packed, int nativeSectionY,
                                                     ChunkPos chunkPos, Layer layer) {
        // Example: a packed offset with local y 3 in native section 2 unpacks to native y 35. With
        // shift 100 that becomes world y 135, while x and z stay unchanged.
        return ProtoChunk.unpackOffsetCoordinates(packed, nativeSectionY, chunkPos)
                .offset(0, layer.shift(), 0);
    }

    private record GenerationLayerView(ChunkAccess master,
                                       ProtoChunk chunk,
                                       Layer layer,
                                       LayerHeightAccessor accessor,
                                       int sectionOffset,
                                       boolean detached) {
    }

    private static final class TrackingSection extends LevelChunkSection {
        /**
         * One bit for each of the 16 * 16 * 16 = 4096 positions in a section.
         */
        private final BitSet dirtyBlocks = new BitSet(4096);
        /**
         * First state seen at each dirty position, recorded before the first tracked write.
         * canMergeTrackedState compares against it.
         */
        private final BlockState[] initialStates = new BlockState[4096];
        /**
         * False until markClean runs, so the initial copy from the world is not recorded as
         * writes.
         */
        private boolean tracking;

        private TrackingSection(PalettedContainerFactory containerFactory) {
            super(containerFactory);
        }

        /**
         * Both setBlockState overloads record the position before delegating, so every write
         * through the section is tracked whichever overload a caller uses.
         */
        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state);
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
            track(x, y, z);
            return super.setBlockState(x, y, z, state, lock);
        }

        /**
         * Clears any earlier tracking and switches tracking on. Everything written from now on is
         * compared against the state at this point.
         */
        private void markClean() {
            dirtyBlocks.clear();
            java.util.Arrays.fill(initialStates, null);
            tracking = true;
        }

        private void track(int x, int y, int z) {
            if (!tracking) {
                return;
            }
            int packed = x | (z << 4) | (y << 8);
            // Only the first write records the initial state. A later write to the same block
            // keeps the state from before any layer write.
            if (!dirtyBlocks.get(packed)) {
                initialStates[packed] = super.getBlockState(x, y, z);
                dirtyBlocks.set(packed);
            }
        }

        private int nextDirtyBlock(int fromIndex) {
            return dirtyBlocks.nextSetBit(fromIndex);
        }

        private BlockState initialState(int packed) {
            // Only valid for positions reported by nextDirtyBlock. Those positions always had
            // their initial state recorded in track.
            return Objects.requireNonNull(initialStates[packed], "tracked initial block state");
        }
    }

    /**
     * For aligned layers a native section index plus sectionOffset is the master index. For
     * example, with offset 24, native section 2's list is added to master section 26 unchanged,
     * since local coordinates match.
     */
    private static void transferPostProcessing(ProtoChunk from, ChunkAccess to, int sectionOffset) {
        ShortList[] postProcessing = from.getPostProcessing();
        if (postProcessing == null) {
            return;
        }
        for (int i = 0; i < postProcessing.length; i++) {
            ShortList packed = postProcessing[i];
            if (packed != null && !packed.isEmpty()) {
                to.addPackedPostProcess(packed, i + sectionOffset);
            }
        }
    }

    /**
     * All layers selected means the whole chunk can be filled by the inherited biome pass over the
     * layered biome source. An empty selection returns the chunk untouched. Otherwise only the
     * world sections from each selected layer's min Y through its generation max Y are filled. The
     * selection is cloned because the task runs on a background executor after the scope may have
     * closed.
     */
    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess centerChunk) {
        int[] selected = selectedLayerIndices().clone();
        if (selected.length == layers.size()) {
            return super.createBiomes(randomState, blender, structureManager, centerChunk);
        }
        if (selected.length == 0) {
            return CompletableFuture.completedFuture(centerChunk);
        }

        ChunkPos pos = centerChunk.getPos();
        int quartX = QuartPos.fromBlock(pos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(pos.getMinBlockZ());
        return CompletableFuture.supplyAsync(() -> {
            for (int layerIndex : selected) {
                Layer layer = layers.get(layerIndex);
                int firstWorldSectionY = SectionPos.blockToSectionCoord(layer.minY());
                int sectionCount = generatedWorldSectionCount(layer);
                for (int section = 0; section < sectionCount; section++) {
                    int masterSection = centerChunk.getSectionIndexFromSectionY(firstWorldSectionY + section);
                    // detachIfShared gives this chunk its own section before writing biomes, so a
                    // section shared with other chunks is not changed under them.
                    CanonicalChunkSections.detachIfShared(centerChunk, masterSection)
                            .fillBiomesFromNoise(
                                    layeredBiomeSource,
                                    randomState.sampler(),
                                    quartX,
                                    QuartPos.fromSection(centerChunk.getSectionYFromSectionIndex(masterSection)),
                                    quartZ
                            );
                }
            }
            return centerChunk;
        }, Util.backgroundExecutor().forName("init_biomes"));
    }

    /**
     * Number of world sections from the layer's minimum Y up to its generation maximum Y.
     */
    static int generatedWorldSectionCount(Layer layer) {
        // Counts inclusive section indices. For example, minY 0 with generation height 100 gives
        // max Y 99, sections 0 through 6, so 7. The exact arithmetic throws on overflow instead of
        // wrapping.
        return Math.addExact(
                Math.subtractExact(SectionPos.blockToSectionCoord(generationMaxY(layer)),
                        SectionPos.blockToSectionCoord(layer.minY())),
                1);
    }

    private record PendingLayerNoise(Layer layer, CompletableFuture<ProtoChunk> future) {
    }

    /**
     * The intersection of one configured layer with one public cube, in world coordinates.
     */
    record CubeLayerSlice(int layerIndex, int minWorldY, int maxWorldY) {
        /**
         * Rejects negative indices and inverted ranges, so every slice names a real layer and
         * covers at least one row.
         */
        CubeLayerSlice {
            if (layerIndex < 0) {
                throw new IllegalArgumentException("Layer index must be non-negative");
            }
            if (minWorldY > maxWorldY) {
                throw new IllegalArgumentException("Cube layer slice must not be empty");
            }
        }
    }

    /**
     * Generator-coordinate range of a scratch chunk, aligned to the noise cell grid.
     */
    record ScratchNoiseRange(int minGeneratorY, int height) {
        ScratchNoiseRange {
            // A zero or negative height would make maxGeneratorY fall below minGeneratorY and give
            // an empty scratch chunk, so it is rejected here.
            if (height <= 0) {
                throw new IllegalArgumentException("Scratch noise height must be positive");
            }
        }

        int maxGeneratorY() {
            // Inclusive top row. For example, min 32 with height 8 gives 39.
            return Math.addExact(minGeneratorY, height - 1);
        }
    }

    private record PendingCubeLayerNoise(CubeLayerSlice slice, CompletableFuture<ProtoChunk> future) {
    }

    /**
     * Identity of a shared terrain batch. Blender, noise state and structure manager
     * are compared by identity, so requests for different worlds never share a scratch chunk.
     */
    private static final class TerrainBatchKey {
        /**
         * Only the column X and Z are kept from the cube; the cube's own Y is not stored. All four
         * cubes of a batch, which share batchMinCubeY, therefore produce equal keys and can share
         * one scratch.
         */
        private final int chunkX;
        private final int chunkZ;
        private final int layerIndex;
        private final int batchMinCubeY;
        private final boolean runCarvers;
        private final long biomeZoomSeed;
        private final long worldSeed;
        private final Blender blender;
        private final RandomState randomState;
        private final StructureManager structureManager;

        private TerrainBatchKey(CubePos cube, int layerIndex, int batchMinCubeY,
                                boolean runCarvers, long biomeZoomSeed, long worldSeed, Blender blender,
                                RandomState randomState, StructureManager structureManager) {
            this.chunkX = cube.x();
            this.chunkZ = cube.z();
            this.layerIndex = layerIndex;
            this.batchMinCubeY = batchMinCubeY;
            // Part of the key, so a surface-only batch and a carved batch for the same column are
            // never confused.
            this.runCarvers = runCarvers;
            this.biomeZoomSeed = biomeZoomSeed;
            this.worldSeed = worldSeed;
            this.blender = blender;
            this.randomState = randomState;
            this.structureManager = structureManager;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TerrainBatchKey that)) {
                return false;
            }
            // The last three fields compare by reference, matching the javadoc. Two equal-looking
            // random states from different worlds stay distinct.
            return chunkX == that.chunkX
                    && chunkZ == that.chunkZ
                    && layerIndex == that.layerIndex
                    && batchMinCubeY == that.batchMinCubeY
                    && runCarvers == that.runCarvers
                    && biomeZoomSeed == that.biomeZoomSeed
                    && worldSeed == that.worldSeed
                    && blender == that.blender
                    && randomState == that.randomState
                    && structureManager == that.structureManager;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, and identity hashes for the reference-compared ones,
            // so equal keys always hash equally.
            int result = chunkX;
            result = 31 * result + chunkZ;
            result = 31 * result + layerIndex;
            result = 31 * result + batchMinCubeY;
            result = 31 * result + Boolean.hashCode(runCarvers);
            result = 31 * result + Long.hashCode(biomeZoomSeed);
            result = 31 * result + Long.hashCode(worldSeed);
            result = 31 * result + System.identityHashCode(blender);
            result = 31 * result + System.identityHashCode(randomState);
            result = 31 * result + System.identityHashCode(structureManager);
            return result;
        }
    }

    /**
     * A generated public cube section together with its post-processing offsets and status.
     */
    public record GeneratedNoiseCube(CubePos position,
                                     int layerIndex,
                                     LevelChunkSection section,
                                     ShortList postProcessing,
                                     ChunkStatus status) {
        /**
         * postProcessing is copied into an unmodifiable list, so later changes to the caller's
         * list cannot alter the result. Statuses before NOISE are rejected because every producer
         * has at least run noise.
         */
        public GeneratedNoiseCube {
            postProcessing = ShortLists.unmodifiable(new ShortArrayList(postProcessing));
            Objects.requireNonNull(status, "status");
            if (status.isBefore(ChunkStatus.NOISE)) {
                throw new IllegalArgumentException(
                        "Cube generation result must be at least NOISE, got " + status);
            }
        }

        public GeneratedNoiseCube(CubePos position,
                                  int layerIndex,
                                  LevelChunkSection section,
                                  ShortList postProcessing) {
            // Convenience form for noise-only results, which always carry NOISE status.
            this(position, layerIndex, section, postProcessing, ChunkStatus.NOISE);
        }

        public boolean isConfigured() {
            // A layer index of -1 marks a cube that no layer intersects.
            return layerIndex >= 0;
        }

    }

    /** A complete public cube after FULL finalizers, not the noise source that preceded them. */
    public record GeneratedFullCube(CubePos position,
                                    int layerIndex,
                                    LevelChunkSection section,
                                    ShortList postProcessing,
                                    @Nullable byte[] skyLight,
                                    @Nullable byte[] blockLight,
                                    List<StoredBlockEntity> blockEntities,
                                    List<StoredTick> blockTicks,
                                    List<StoredTick> fluidTicks,
                                    ChunkStatus status) {
        /**
         * Copies the light arrays and all lists so the record cannot be changed through the
         * caller's references. Null light arrays stay null, meaning no light data.
         */
        public GeneratedFullCube {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(section, "section");
            postProcessing = ShortLists.unmodifiable(new ShortArrayList(
                    Objects.requireNonNull(postProcessing, "postProcessing")));
            skyLight = skyLight == null ? null : skyLight.clone();
            blockLight = blockLight == null ? null : blockLight.clone();
            blockEntities = List.copyOf(Objects.requireNonNull(blockEntities, "blockEntities"));
            blockTicks = List.copyOf(Objects.requireNonNull(blockTicks, "blockTicks"));
            fluidTicks = List.copyOf(Objects.requireNonNull(fluidTicks, "fluidTicks"));
            Objects.requireNonNull(status, "status");
        }

        public boolean isConfigured() {
            return layerIndex >= 0;
        }
    }

    public int layerIndexForCube(CubePos cube) {
        // Binary search on the cube's bottom block Y only. For example, with layers -64..319 and
        // 320..639, cube y 20 has bottom Y 320 and gives 1. A bottom Y in a gap gives -1 even if
        // higher rows of the cube fall inside a layer; layerIndicesForCube checks the whole cube.
        int blockY = cube.minBlockY();
        int low = 0;
        int high = layers.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            Layer layer = layers.get(middle);
            if (blockY < layer.minY()) {
                high = middle - 1;
            } else if (blockY > layer.maxY()) {
                low = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    public List<Integer> layerIndicesForCube(CubePos cube) {
        // Checks the cube's full 16-block span, so a cube that straddles a layer boundary lists
        // every layer it touches, in list order.
        int cubeMinY = cube.minBlockY();
        int cubeMaxY = cube.maxBlockY();
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            // Layers are in ascending order, so once one starts above the cube no later layer can
            // intersect it.
            if (layer.minY() > cubeMaxY) {
                break;
            }
            if (layer.intersects(cubeMinY, cubeMaxY)) {
                result.add(i);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Turns each intersecting layer into the world rows it may write in this cube, clipped to the
     * rows the layer actually generates. For example, layer minY 0 with generation height 40
     * generates up to 39, so for cube y 2 (32..47) the slice becomes 32..39. Layers with no
     * writable rows are left out.
     */
    List<CubeLayerSlice> cubeLayerSlices(CubePos cube) {
        List<CubeLayerSlice> result = new ArrayList<>();
        for (int layerIndex : layerIndicesForCube(cube)) {
            Layer layer = layers.get(layerIndex);
            long generatedMax = (long) layer.minY() + layer.generationHeight() - 1L;
            int minWritableY = layer.minWritableY(cube.y());
            int maxWritableY = (int) Math.min(layer.maxWritableY(cube.y()), generatedMax);
            if (minWritableY <= maxWritableY) {
                result.add(new CubeLayerSlice(layerIndex, minWritableY, maxWritableY));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the generator-coordinate range needed by a cube slice, with both edges aligned
     * outward to the noise cell grid. Fails if that range leaves the layer's effective geometry.
     */
    static ScratchNoiseRange scratchNoiseRange(Layer layer, CubeLayerSlice slice, NoiseSettings effectiveNoise) {
        // Example with shift 0 and cell height 8: slice 32..39 becomes generator 32..40 exclusive,
        // which is already aligned, giving range (32, 8). The check throws when the aligned range
        // falls outside the effective noise geometry, because the delegate cannot sample there.
        int cellHeight = effectiveNoise.getCellHeight();
        long minGeneratorY = layer.generatorY(slice.minWorldY());
        long maxGeneratorYExclusive = layer.generatorY(slice.maxWorldY()) + 1L;
        long scratchMin = alignDown(minGeneratorY, cellHeight);
        long scratchMaxExclusive = alignUp(maxGeneratorYExclusive, cellHeight);
        long effectiveMaxExclusive = (long) effectiveNoise.minY() + effectiveNoise.height();
        if (scratchMin < effectiveNoise.minY() || scratchMaxExclusive > effectiveMaxExclusive) {
            throw new IllegalStateException("Scratch noise range "
                    + scratchMin + ".." + (scratchMaxExclusive - 1L)
                    + " escapes effective layer geometry "
                    + effectiveNoise.minY() + ".." + (effectiveMaxExclusive - 1L));
        }
        return new ScratchNoiseRange(Math.toIntExact(scratchMin),
                Math.toIntExact(scratchMaxExclusive - scratchMin));
    }

    /**
     * The cube widened by the surface guard on both sides, clipped to the layer.
     */
    static CubeLayerSlice surfaceContextSlice(Layer layer, int layerIndex, CubePos cube) {
        // Clipping to the layer's own min Y and generated top keeps the context inside the rows
        // the delegate can produce. For example, cube y 2 (32..47) in a layer starting at 0 gives
        // 0..79.
        long generatedMax = Math.min(layer.maxY(), (long) layer.minY() + layer.generationHeight() - 1L);
        int contextMinY = (int) Math.max(layer.minY(), cube.minBlockY() - (long) CUBE_SURFACE_GUARD);
        int contextMaxY = (int) Math.min(generatedMax, cube.maxBlockY() + (long) CUBE_SURFACE_GUARD);
        return new CubeLayerSlice(layerIndex, contextMinY, contextMaxY);
    }

    /** Returns the lowest cube Y of the terrain batch containing {@code cubeY}. */
    public static int terrainBatchMinCubeY(int cubeY) {
        // floorDiv keeps negative rows in their own batch. Cube y 5 gives 4, and cube y -1 gives
        // -4, not 0.
        return Math.floorDiv(cubeY, CUBE_TERRAIN_BATCH_SIZE) * CUBE_TERRAIN_BATCH_SIZE;
    }

    /**
     * Context for a four-cube terrain batch: the batch's 64-block span plus the surface
     * guard, clipped to the layer.
     */
    static CubeLayerSlice terrainBatchContextSlice(Layer layer, int layerIndex, CubePos cube) {
        // Example: cube y 5 falls in batch 4, which covers blocks 64..127. The guard widens this
        // to 32..159 before clipping to the layer. The long arithmetic cannot overflow before the
        // clamp.
        int batchMinCubeY = terrainBatchMinCubeY(cube.y());
        long batchMinBlockY = (long) batchMinCubeY << 4;
        long batchMaxBlockY = (batchMinCubeY + (long) CUBE_TERRAIN_BATCH_SIZE) * 16L - 1L;
        long generatedMax = Math.min(layer.maxY(), (long) layer.minY() + layer.generationHeight() - 1L);
        int contextMinY = (int) Math.max(layer.minY(), batchMinBlockY - CUBE_SURFACE_GUARD);
        int contextMaxY = (int) Math.min(generatedMax, batchMaxBlockY + CUBE_SURFACE_GUARD);
        return new CubeLayerSlice(layerIndex, contextMinY, contextMaxY);
    }

    /**
     * Noise only, with no surface or carvers. The first layer index comes from
     * layerIndicesForCube, so it can name a layer even when no slice has writable rows. Cubes with
     * no slices come back as air with biomes.
     */
    public CompletableFuture<GeneratedNoiseCube> fillCubeFromNoise(Blender blender, RandomState randomState,
                                                                   StructureManager structureManager,
                                                                   CubePos cube) {
        PalettedContainerFactory factory = requireContainerFactory();
        LevelChunkSection output = new LevelChunkSection(factory);
        List<Integer> intersectingLayers = layerIndicesForCube(cube);
        int firstLayerIndex = intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst();
        List<CubeLayerSlice> slices = cubeLayerSlices(cube);
        if (slices.isEmpty()) {
            fillCubeBiomes(output, cube, randomState);
            return CompletableFuture.completedFuture(new GeneratedNoiseCube(
                    cube, firstLayerIndex, output, ShortList.of()));
        }

        ChunkPos chunkPos = new ChunkPos(cube.x(), cube.z());
        LayerRuntime runtime = layerRuntime();
        List<PendingCubeLayerNoise> pending = new ArrayList<>(slices.size());
        // Each slice gets its own scratch chunk covering only its cell-aligned range. All slices
        // are started before any is awaited, so different layers fill concurrently.
        for (CubeLayerSlice slice : slices) {
            int layerIndex = slice.layerIndex();
            Layer layer = layers.get(layerIndex);
            NoiseSettings effectiveNoise = runtime.effectiveSettings().get(layerIndex).noiseSettings();
            ScratchNoiseRange scratchRange = scratchNoiseRange(layer, slice, effectiveNoise);
            LayerHeightAccessor accessor = new LayerHeightAccessor(scratchRange.minGeneratorY(), scratchRange.height());
            ProtoChunk scratch = setLayerNoiseShift(new CubeNoiseProtoChunk(chunkPos, accessor, factory, null), layer);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            CompletableFuture<ProtoChunk> future = runtime.delegates().get(layerIndex)
                    .fillFromNoise(blender, layerState, structureManager, scratch)
                    .thenCompose(generated -> stampRepeatingBand(
                            blender, layerState, structureManager, layerIndex, chunkPos, scratch, factory));
            pending.add(new PendingCubeLayerNoise(slice, future));
        }

        @SuppressWarnings("unchecked")
        CompletableFuture<?>[] futures = pending.stream().map(PendingCubeLayerNoise::future)
                .toArray(CompletableFuture[]::new);
        // Slices are merged in slice order, which is layer list order, and biomes are filled over
        // the whole cube last. The join calls cannot block, because allOf has already completed.
        return CompletableFuture.allOf(futures).thenApply(ignored -> {
            ShortArrayList postProcessing = new ShortArrayList();
            for (PendingCubeLayerNoise layerNoise : pending) {
                ProtoChunk generated = layerNoise.future().join();
                Layer generatedLayer = layers.get(layerNoise.slice().layerIndex());
                copyCubeSlice(generated, generatedLayer, layerNoise.slice(), output);
                copyCubePostProcessing(generated, generatedLayer, layerNoise.slice(), postProcessing);
            }
            fillCubeBiomes(output, cube, randomState);
            return new GeneratedNoiseCube(cube, firstLayerIndex, output, postProcessing);
        });
    }

    /**
     * Generates the cube through noise and surface, one intersecting layer after another,
     * and merges the layer slices in configured order.
     */
    public CompletableFuture<GeneratedNoiseCube> fillCubeThroughSurface(Blender blender, RandomState randomState,
                                                                        StructureManager structureManager,
                                                                        CubePos cube,
                                                                        long biomeZoomSeed) {
        // Surface only. worldSeed is fixed at 0 because carvers, the only consumer of it, do not
        // run.
        return fillCubeThroughTerrain(blender, randomState, structureManager, cube, biomeZoomSeed, false, 0L);
    }

    /**
     * Like {@link #fillCubeThroughSurface}, but also runs carvers on each layer's scratch.
     */
    public CompletableFuture<GeneratedNoiseCube> fillCubeThroughCarvers(Blender blender, RandomState randomState,
                                                                        StructureManager structureManager,
                                                                        CubePos cube,
                                                                        long biomeZoomSeed, long worldSeed) {
        // Same path with carvers on. The runCarvers flag is part of the batch key, so carved and
        // uncarved batches never share a scratch.
        return fillCubeThroughTerrain(blender, randomState, structureManager, cube, biomeZoomSeed, true, worldSeed);
    }

    /**
     * Generates all four cubes of the terrain batch containing {@code cube} through carvers,
     * sharing one scratch per intersecting layer, and returns them from bottom to top.
     */
    @SuppressWarnings("LoopOverArray")
    public CompletableFuture<List<GeneratedNoiseCube>> fillCubeBatchThroughCarvers(
            Blender blender, RandomState randomState,
            StructureManager structureManager,
            CubePos cube,
            long biomeZoomSeed, long worldSeed) {
        // Works from the batch anchor, the lowest cube of the batch. Slices are computed for all
        // four rows first, and the distinct layers they use are collected in first-seen order.
        PalettedContainerFactory factory = requireContainerFactory();
        int batchMinCubeY = terrainBatchMinCubeY(cube.y());
        CubePos anchor = CubePos.of(cube.x(), batchMinCubeY, cube.z());
        List<List<CubeLayerSlice>> rowSlices = new ArrayList<>(CUBE_TERRAIN_BATCH_SIZE);
        Set<Integer> batchLayers = new LinkedHashSet<>();
        for (int row = 0; row < CUBE_TERRAIN_BATCH_SIZE; row++) {
            List<CubeLayerSlice> slices = cubeLayerSlices(
                    CubePos.of(cube.x(), batchMinCubeY + row, cube.z()));
            rowSlices.add(slices);
            for (CubeLayerSlice slice : slices) {
                batchLayers.add(slice.layerIndex());
            }
        }

        Map<Integer, ProtoChunk> generated = new LinkedHashMap<>();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (int layerIndex : batchLayers) {
            Layer layer = layers.get(layerIndex);
            RandomState layerState = randomStateFor(layerIndex, randomState);
            CubeLayerSlice contextSlice = terrainBatchContextSlice(layer, layerIndex, anchor);
            TerrainBatchKey key = new TerrainBatchKey(anchor, layerIndex, batchMinCubeY, true,
                    biomeZoomSeed, worldSeed, blender, layerState, structureManager);
            // Layers run one after another, because each thenCompose starts only after the
            // previous layer's chunk is stored. The unsynchronized map is therefore only written
            // by one stage at a time.
            chain = chain.thenCompose(ignored -> terrainWork.share(
                            key,
                            () -> generateTerrainBatch(key, contextSlice, factory))
                    .thenAccept(chunk -> generated.put(layerIndex, chunk)));
        }

        // Each row is assembled from the shared per-layer scratch chunks. Rows with no slices
        // still get an air section with biomes. Results are ordered bottom to top and marked
        // CARVERS.
        return chain.thenApply(ignored -> {
            List<GeneratedNoiseCube> result = new ArrayList<>(CUBE_TERRAIN_BATCH_SIZE);
            for (int row = 0; row < CUBE_TERRAIN_BATCH_SIZE; row++) {
                CubePos rowCube = CubePos.of(cube.x(), batchMinCubeY + row, cube.z());
                LevelChunkSection output = new LevelChunkSection(factory);
                ShortArrayList postProcessing = new ShortArrayList();
                for (CubeLayerSlice slice : rowSlices.get(row)) {
                    ProtoChunk chunk = generated.get(slice.layerIndex());
                    Layer sliceLayer = layers.get(slice.layerIndex());
                    copyCubeSlice(chunk, sliceLayer, slice, output);
                    copyCubePostProcessing(chunk, sliceLayer, slice, postProcessing);
                }
                fillCubeBiomes(output, rowCube, randomState);
                List<Integer> intersectingLayers = layerIndicesForCube(rowCube);
                result.add(new GeneratedNoiseCube(rowCube,
                        intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst(),
                        output, postProcessing, ChunkStatus.CARVERS));
            }
            return List.copyOf(result);
        });
    }

    /**
     * Shared by the surface and carver entry points. Every intersecting layer's batch scratch is
     * requested in turn, and only the requested cube's rows are copied out. The result status
     * follows the runCarvers flag.
     */
    private CompletableFuture<GeneratedNoiseCube> fillCubeThroughTerrain(
            Blender blender, RandomState randomState,
            StructureManager structureManager,
            CubePos cube, long biomeZoomSeed,
            boolean runCarvers, long worldSeed) {
        PalettedContainerFactory factory = requireContainerFactory();
        LevelChunkSection output = new LevelChunkSection(factory);
        List<Integer> intersectingLayers = layerIndicesForCube(cube);
        int firstLayerIndex = intersectingLayers.isEmpty() ? -1 : intersectingLayers.getFirst();
        List<CubeLayerSlice> requestedSlices = cubeLayerSlices(cube);
        ChunkStatus resultStatus = runCarvers ? ChunkStatus.CARVERS : ChunkStatus.SURFACE;
        // A cube with no writable slice skips generation and returns air with biomes, but still
        // carries the requested status.
        if (requestedSlices.isEmpty()) {
            fillCubeBiomes(output, cube, randomState);
            return CompletableFuture.completedFuture(new GeneratedNoiseCube(
                    cube, firstLayerIndex, output, ShortList.of(), resultStatus));
        }

        List<PendingCubeLayerNoise> pending = new ArrayList<>(requestedSlices.size());
        CompletableFuture<Void> previousSlice = CompletableFuture.completedFuture(null);
        for (CubeLayerSlice requestedSlice : requestedSlices) {
            int layerIndex = requestedSlice.layerIndex();
            Layer layer = layers.get(layerIndex);
            RandomState layerState = randomStateFor(layerIndex, randomState);

            // Recomputed on each pass, but it depends only on the cube, so every layer uses the
            // same batch row.
            int batchMinCubeY = terrainBatchMinCubeY(cube.y());
            CubeLayerSlice contextSlice = terrainBatchContextSlice(layer, layerIndex, cube);
            TerrainBatchKey key = new TerrainBatchKey(cube, layerIndex, batchMinCubeY, runCarvers,
                    biomeZoomSeed, worldSeed, blender, layerState, structureManager);
            // Each layer's terrain batch starts only after the previous layer's has finished.
            CompletableFuture<ProtoChunk> future = previousSlice.thenCompose(ignored ->
                    terrainWork.share(key,
                            () -> generateTerrainBatch(key, contextSlice, factory)));
            pending.add(new PendingCubeLayerNoise(
                    requestedSlice,
                    future));
            // Reduced to Void so the next layer waits on completion only. If this layer fails,
            // every later layer's stage fails too, and so does the combined future.
            previousSlice = future.thenApply(ignored -> null);
        }

        @SuppressWarnings("unchecked")
        CompletableFuture<?>[] futures = pending.stream().map(PendingCubeLayerNoise::future)
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures).thenApply(ignored -> {
            ShortArrayList postProcessing = new ShortArrayList();
            for (PendingCubeLayerNoise layerNoise : pending) {
                ProtoChunk generated = layerNoise.future().join();
                Layer generatedLayer = layers.get(layerNoise.slice().layerIndex());
                copyCubeSlice(generated, generatedLayer, layerNoise.slice(), output);
                copyCubePostProcessing(generated, generatedLayer, layerNoise.slice(), postProcessing);
            }
            fillCubeBiomes(output, cube, randomState);
            return new GeneratedNoiseCube(cube, firstLayerIndex, output, postProcessing, resultStatus);
        });
    }

    /**
     * Generates one layer's scratch over the batch context in order: noise, band stamping, surface
     * and, if requested, carvers. A probe call runs after each stage. The same scratch object is
     * returned, so callers read rows through the layer's generatorY mapping.
     */
    private CompletableFuture<ProtoChunk> generateTerrainBatch(
            TerrainBatchKey key, CubeLayerSlice contextSlice, PalettedContainerFactory factory) {
        LayerRuntime runtime = layerRuntime();
        Layer layer = layers.get(key.layerIndex);
        NoiseSettings effectiveNoise = runtime.effectiveSettings().get(key.layerIndex).noiseSettings();
        ScratchNoiseRange scratchRange = scratchNoiseRange(layer, contextSlice, effectiveNoise);
        LayerHeightAccessor accessor = new LayerHeightAccessor(
                scratchRange.minGeneratorY(), scratchRange.height());
        CubeCarvingProtoChunk scratch = (CubeCarvingProtoChunk) setLayerNoiseShift(
                new CubeCarvingProtoChunk(new ChunkPos(key.chunkX, key.chunkZ), accessor, factory, null),
                layer);
        NoiseBasedChunkGenerator delegate = runtime.delegates().get(key.layerIndex);
        // Biomes come from the delegate's layer biome source with the key's random state. Surface
        // lookups therefore use the layer's native quart coordinates, zoomed with the key's seed.
        BiomeManager biomeManager = new BiomeManager(
                (quartX, quartY, quartZ) -> delegate.getBiomeSource().getNoiseBiome(
                        quartX, quartY, quartZ, key.randomState.sampler()),
                key.biomeZoomSeed);
        CubePos batchAnchor = CubePos.of(key.chunkX, key.batchMinCubeY, key.chunkZ);
        return delegate
                .fillFromNoise(key.blender, key.randomState, key.structureManager, scratch)
                .thenCompose(generated -> stampRepeatingBand(
                        key.blender, key.randomState, key.structureManager,
                        key.layerIndex, new ChunkPos(key.chunkX, key.chunkZ), scratch, factory))
                .thenApply(stamped -> {
                    TerrainStageProbe.captureCube(
                            TerrainStageProbe.Stage.NOISE_AQUIFER, key.layerIndex, layer,
                            key.batchMinCubeY, scratch);
                    // Unlike the column path, possible biomes are all biomes the layer's source
                    // can produce, not those found in neighbouring chunks.
                    delegate.buildSurface(scratch, new WorldGenerationContext(delegate, accessor),
                            key.randomState, key.structureManager, biomeManager, key.blender,
                            Set.copyOf(layer.biomeSource().possibleBiomes()));
                    TerrainStageProbe.captureCube(
                            TerrainStageProbe.Stage.SURFACE, key.layerIndex, layer,
                            key.batchMinCubeY, scratch);
                    if (key.runCarvers) {
                        if (!SharedConstants.DEBUG_DISABLE_CARVERS) {
                            long carversStarted = Mc3Profiling.begin();
                            // Carvers receive the layer's full generation accessor and settings,
                            // not the scratch accessor, along with the scratch chunk they modify.
                            CubeCarver.apply(
                                    delegate,
                                    key.structureManager.registryAccess(),
                                    runtime.generationAccessors().get(key.layerIndex),
                                    runtime.effectiveSettings().get(key.layerIndex),
                                    key.randomState,
                                    key.worldSeed,
                                    key.biomeZoomSeed,
                                    scratch
                            );
                            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_CARVERS, carversStarted, 1L, batchAnchor);
                        }
                        TerrainStageProbe.captureCube(
                                TerrainStageProbe.Stage.CARVERS, key.layerIndex, layer,
                                key.batchMinCubeY, scratch);
                    }
                    return scratch;
                });
    }

    /**
     * Returns the scratch unchanged unless the layer repeats its native band and the scratch
     * reaches the band end section. Otherwise each section at or above the band end is replaced by
     * a copy of the template section that repeatBandY maps its bottom block to.
     */
    private CompletableFuture<ProtoChunk> stampRepeatingBand(
            Blender blender, RandomState layerState, StructureManager structureManager,
            int layerIndex, ChunkPos chunkPos, ProtoChunk scratch, PalettedContainerFactory factory) {
        Layer layer = layers.get(layerIndex);
        if (!layer.repeatsNativeBand()) {
            return CompletableFuture.completedFuture(scratch);
        }
        int bandEndSectionY = layer.repeatBandEndSectionY();
        // A scratch whose top section lies below the band end needs no stamping.
        if (SectionPos.blockToSectionCoord(scratch.getMaxY()) < bandEndSectionY) {
            return CompletableFuture.completedFuture(scratch);
        }
        // Templates filled with the empty blender are shared through the cache; blended
        // templates are filled fresh.
        CompletableFuture<ProtoChunk> templateFuture = blender == Blender.empty()
                ? bandTemplate(chunkPos, layerIndex, layer, layerState, structureManager, factory)
                : fillBandTemplate(chunkPos, layerIndex, layer, blender, layerState, structureManager, factory);
        return templateFuture.thenApply(filledTemplate -> {
            // Sections at or above the band end become copies of the matching template section.
            LevelChunkSection[] scratchSections = scratch.getSections();
            // Copies are used because the template may be cached and shared. Later surface and
            // carver writes to the scratch must not change it.
            for (int i = 0; i < scratchSections.length; i++) {
                int sectionY = scratch.getSectionYFromSectionIndex(i);
                if (sectionY >= bandEndSectionY) {
                    int bandSectionY = SectionPos.blockToSectionCoord(
                            layer.repeatBandY(SectionPos.sectionToBlockCoord(sectionY)));
                    scratchSections[i] = filledTemplate.getSection(
                            filledTemplate.getSectionIndexFromSectionY(bandSectionY)).copy();
                }
            }
            return scratch;
        });
    }

    /**
     * Keyed by layer and packed column position. Templates with the empty blender depend only on
     * these, since the random state for a layer is fixed once initialized.
     */
    private record BandTemplateKey(int layerIndex, long packedChunkPos) {
    }

    /**
     * Holds at most 128 entries and evicts the eldest insertion when a put exceeds that. Every
     * access synchronizes on the map itself.
     */
    private final Map<BandTemplateKey, CompletableFuture<ProtoChunk>> bandTemplateCache =
            new LinkedHashMap<>() {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<BandTemplateKey, CompletableFuture<ProtoChunk>> eldest) {
                    return this.size() > 128;
                }
            };

    /** Version identifier of the feature content seeding scheme. */
    static final String FEATURE_CONTENT_SEED_ID = "mc3:feature_content_seed/v2";
    /**
     * Mixed into cubeLevelRandomSeed, so the layer level's random seed differs from the content
     * seed it is derived from.
     */
    private static final long CUBE_LEVEL_RANDOM_SALT = 0x9e3779b97f4a7c15L;

    private CompletableFuture<ProtoChunk> bandTemplate(
            ChunkPos chunkPos, int layerIndex, Layer layer,
            RandomState layerState, StructureManager structureManager, PalettedContainerFactory factory) {
        // The check and insert happen under one lock, so concurrent requests for the same column
        // and layer get the same future instead of filling twice.
        BandTemplateKey key = new BandTemplateKey(layerIndex, chunkPos.pack());
        synchronized (bandTemplateCache) {
            CompletableFuture<ProtoChunk> existing = bandTemplateCache.get(key);
            if (existing != null) {
                return existing;
            }
            CompletableFuture<ProtoChunk> created = fillBandTemplate(
                    chunkPos, layerIndex, layer, Blender.empty(), layerState, structureManager, factory);
            created.whenComplete((template, failure) -> {
                if (failure != null) {
                    // Drop a failed template so a later request computes it again.
                    synchronized (bandTemplateCache) {
                        // The two-argument remove only drops the entry if it is still this future,
                        // so a newer template stored for the same key is not removed.
                        bandTemplateCache.remove(key, created);
                    }
                }
            });
            bandTemplateCache.put(key, created);
            return created;
        }
    }

    private CompletableFuture<ProtoChunk> fillBandTemplate(
            ChunkPos chunkPos, int layerIndex, Layer layer, Blender blender,
            RandomState layerState, StructureManager structureManager, PalettedContainerFactory factory) {
        // The template spans exactly one native band starting at the layer's generation min Y. The
        // stamped sections are read from this band.
        LayerHeightAccessor bandAccessor = new LayerHeightAccessor(layer.generationMinY(), layer.nativeHeight());
        ProtoChunk template = setLayerNoiseShift(
                new CubeNoiseProtoChunk(chunkPos, bandAccessor, factory, null), layer);
        return layerRuntime().delegates().get(layerIndex)
                .fillFromNoise(blender, layerState, structureManager, template)
                .thenApply(filled -> template);
    }

    /**
     * Copies every row of the slice from generator Y to world Y, including air. Rows in the output
     * are fully overwritten, and a later slice covering the same rows would win.
     */
    private static void copyCubeSlice(ProtoChunk generated, Layer layer, CubeLayerSlice slice, LevelChunkSection output) {
        for (int worldY = slice.minWorldY(); worldY <= slice.maxWorldY(); worldY++) {
            int generatorY = layer.generatorY(worldY);
            LevelChunkSection source = generated.getSection(generated.getSectionIndex(generatorY));
            // Masking with 15 gives the local Y for negative coordinates too; for example, -1 & 15
            // is 15.
            int sourceLocalY = generatorY & 15;
            int outputLocalY = worldY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    output.setBlockState(x, outputLocalY, z, source.getBlockState(x, sourceLocalY, z), false);
                }
            }
        }
    }

    /**
     * Here the packed layout is x in bits 0..3, y in bits 4..7 and z in bits 8..11, unlike
     * TrackingSection's bit index. Offsets are read back to world Y and kept only if they fall
     * inside the slice, then rebased to the cube section.
     */
    private static void copyCubePostProcessing(ProtoChunk generated, Layer layer, CubeLayerSlice slice, ShortArrayList output) {
        ShortList[] sections = generated.getPostProcessing();
        if (sections == null) {
            return;
        }
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            ShortList packedOffsets = sections[sectionIndex];
            if (packedOffsets == null || packedOffsets.isEmpty()) {
                continue;
            }
            int generatorSectionY = generated.getSectionYFromSectionIndex(sectionIndex);
            for (int offsetIndex = 0; offsetIndex < packedOffsets.size(); offsetIndex++) {
                short packed = packedOffsets.getShort(offsetIndex);
                int generatorY = (generatorSectionY << 4) + ((packed >>> 4) & 15);
                int worldY = Math.addExact(generatorY, layer.shift());
                if (worldY >= slice.minWorldY() && worldY <= slice.maxWorldY()) {
                    output.add(rebasePostProcessingOffset(packed, worldY));
                }
            }
        }
    }

    /**
     * Post-processing offsets are relative to the generated chunk's section. Replaces the
     * packed local Y with the local Y of the world position, keeping X and Z.
     */
    static short rebasePostProcessingOffset(short packed, int worldY) {
        // Example: 0x0A35 (x 5, y 3, z 10) in generator section 2 is y 35. With shift 100 that is
        // world y 135, local 7, so the result is 0x0A75.
        return (short) ((packed & 0x0f00) | ((worldY & 15) << 4) | (packed & 0x000f));
    }

    /**
     * Uses the layered biome source with the given state's sampler. The cube's Y doubles as its
     * section coordinate, so biomes are indexed in world coordinates.
     */
    private void fillCubeBiomes(LevelChunkSection section, CubePos cube, RandomState randomState) {
        section.fillBiomesFromNoise(layeredBiomeSource, randomState.sampler(),
                QuartPos.fromBlock(cube.minBlockX()),
                QuartPos.fromSection(cube.y()),
                QuartPos.fromBlock(cube.minBlockZ()));
    }

    /**
     * Creates the empty {@code FULL} payload for a cube that no layer covers: air with biomes,
     * no light, block entities or ticks.
     */
    public GeneratedFullCube emptyFullGap(CubePos cube, RandomState randomState) {
        // Only cubes that no layer intersects may use this, because a configured cube needs real
        // generation. Biomes are still filled so the gap has valid biome data.
        Objects.requireNonNull(cube, "cube");
        Objects.requireNonNull(randomState, "randomState");
        if (!layerIndicesForCube(cube).isEmpty()) {
            throw new IllegalArgumentException("Configured cube " + cube
                    + " cannot use the unconfigured FULL gap path");
        }
        LevelChunkSection output = new LevelChunkSection(requireContainerFactory());
        fillCubeBiomes(output, cube, randomState);
        return new GeneratedFullCube(cube, -1, output, ShortList.of(),
                null, null, List.of(), List.of(), List.of(), ChunkStatus.FULL);
    }

    /**
     * Every selected layer fills its own ProtoChunk concurrently. Once all finish they are merged
     * into the master in selection order, post-processing is transferred, and the worldgen
     * heightmaps are primed. The selection is cloned so the merge stage uses the selection made at
     * call time.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess centerChunk) {
        int[] selected = selectedLayerIndices().clone();
        if (selected.length == 0) {
            return CompletableFuture.completedFuture(centerChunk);
        }

        long noiseStarted = Mc3Profiling.begin();
        ChunkPos pos = centerChunk.getPos();
        PalettedContainerFactory factory = requireContainerFactory();
        LayerRuntime runtime = layerRuntime();

        List<PendingLayerNoise> layerChunks = new ArrayList<>(selected.length);
        int sectionCount = 0;
        for (int i : selected) {
            Layer layer = layers.get(i);
            // A repeating layer generates only one native band, and the merge copies band sections
            // upward. Other layers generate their whole generation range.
            LayerHeightAccessor accessor = layer.repeatsNativeBand()
                    ? new LayerHeightAccessor(layer.generationMinY(), layer.nativeHeight())
                    : runtime.generationAccessors().get(i);
            int layerSectionCount = accessor.getSectionsCount();
            sectionCount += layerSectionCount;
            ProtoChunk layerChunk = setLayerNoiseShift(new ProtoChunk(pos, UpgradeData.EMPTY, accessor, factory, null), layer);
            RandomState layerState = randomStateFor(i, randomState);
            long layerStarted = Mc3Profiling.begin();
            CompletableFuture<ProtoChunk> future = runtime.delegates().get(i).fillFromNoise(blender, layerState, structureManager, layerChunk)
                    .thenApply(filled -> {
                        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_LAYER_NOISE, layerStarted, layerSectionCount, layer);
                        return layerChunk;
                    });
            layerChunks.add(new PendingLayerNoise(layer, future));
        }

        int attemptedSections = sectionCount;
        return CompletableFuture.allOf(layerChunks.stream().map(PendingLayerNoise::future).toArray(CompletableFuture[]::new)).thenApply(done -> {
            int generatedSections = 0;
            for (PendingLayerNoise pending : layerChunks) {
                Layer mergedLayer = pending.layer();
                ProtoChunk mergedChunk = pending.future().join();
                // Aligned layers move post-processing by section offset. Translated layers shift
                // each position and drop those outside the layer.
                generatedSections += mergeLayerNoiseSections(mergedLayer, mergedChunk, centerChunk, randomState);
                if ((mergedLayer.shift() & 15) == 0) {
                    transferPostProcessing(mergedChunk, centerChunk,
                            (mergedLayer.minY() - centerChunk.getMinY()) >> 4);
                } else {
                    transferTranslatedPostProcessing(mergedChunk, centerChunk, mergedLayer);
                }
            }

            // Prime the worldgen heightmaps from the merged sections.
            Heightmap.primeHeightmaps(centerChunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
            TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.NOISE_AQUIFER, centerChunk);
            // Section counts are recorded only when profiling began with a nonzero start.
            if (noiseStarted != 0L) {
                Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_GENERATED_SECTIONS, generatedSections, pos);
                Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_NOISE, noiseStarted, attemptedSections, pos);
            }
            return centerChunk;
        });
    }

    /**
     * Walks world sections from the layer's bottom section to its generated top section and picks
     * one of three merges. A section fully inside an aligned layer takes the layer's section
     * itself, or a copy of the repeating band section. Partial or translated sections get a
     * detached master section with row copies. Every changed section gets biomes from the layered
     * biome source. Returns how many sections changed.
     */
    int mergeLayerNoiseSections(Layer layer, ProtoChunk layerChunk, ChunkAccess centerChunk, RandomState randomState) {
        LevelChunkSection[] masterSections = centerChunk.getSections();
        ChunkPos pos = centerChunk.getPos();
        int shift = layer.shift();
        boolean repeat = layer.repeatsNativeBand();
        int minSectionY = SectionPos.blockToSectionCoord(layer.minY());
        int maxSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        int merged = 0;
        for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
            int worldSectionMinY = SectionPos.sectionToBlockCoord(sectionY);
            int masterSection = centerChunk.getSectionIndexFromSectionY(sectionY);
            // floorDiv-based section conversion keeps negative generator Y in the right section.
            int generatorSectionY = SectionPos.blockToSectionCoord(worldSectionMinY - shift);
            boolean changed;
            if (repeat && generatorSectionY >= layer.repeatBandEndSectionY()) {
                // Band sections are copied because one band section can be installed at several
                // world heights. Sections that are all air are skipped, leaving the master
                // unchanged.
                if ((shift & 15) == 0
                        && layer.minY() <= worldSectionMinY
                        && layer.maxY() >= worldSectionMinY + 15) {
                    int bandSectionY = SectionPos.blockToSectionCoord(
                            layer.repeatBandY(worldSectionMinY - shift));
                    LevelChunkSection bandSource = layerChunk.getSection(
                            layerChunk.getSectionIndexFromSectionY(bandSectionY));
                    if (bandSource.hasOnlyAir()) {
                        continue;
                    }
                    masterSections[masterSection] = bandSource.copy();
                    changed = true;
                } else {
                    masterSections[masterSection] = CanonicalChunkSections.detachIfShared(centerChunk, masterSection);
                    changed = copyLayerNoiseRows(layer, layerChunk, masterSections[masterSection], worldSectionMinY);
                }
            } else if ((shift & 15) == 0 && layer.minY() <= worldSectionMinY && layer.maxY() >= worldSectionMinY + 15) {
                LevelChunkSection layerSection = layerChunk.getSection(
                        layerChunk.getSectionIndexFromSectionY(generatorSectionY));
                if (layerSection.hasOnlyAir()) {
                    continue;
                }
                // The layer chunk is not used after merging, so its section object can be
                // installed without a copy.
                masterSections[masterSection] = layerSection;
                changed = true;
            } else {
                masterSections[masterSection] = CanonicalChunkSections.detachIfShared(centerChunk, masterSection);
                changed = copyLayerNoiseRows(layer, layerChunk, masterSections[masterSection], worldSectionMinY);
            }
            if (changed) {
                merged++;
                masterSections[masterSection].fillBiomesFromNoise(
                        layeredBiomeSource,
                        randomState.sampler(),
                        QuartPos.fromBlock(pos.getMinBlockX()),
                        QuartPos.fromSection(sectionY),
                        QuartPos.fromBlock(pos.getMinBlockZ())
                );
            }
        }
        return merged;
    }

    /**
     * Copies only non-air states. Air in the layer leaves whatever the master already has, unlike
     * copyCubeSlice. Whole rows are skipped when the source section is all air. Repeating layers
     * map each native Y into the band.
     */
    private static boolean copyLayerNoiseRows(Layer layer, ProtoChunk layerChunk, LevelChunkSection master, int worldSectionMinY) {
        boolean repeat = layer.repeatsNativeBand();
        int minWorldY = Math.max(worldSectionMinY, layer.minY());
        int maxWorldY = Math.min(worldSectionMinY + 15, generationMaxY(layer));
        boolean changed = false;
        for (int worldY = minWorldY; worldY <= maxWorldY; worldY++) {
            int nativeY = Math.subtractExact(worldY, layer.shift());
            if (repeat) {
                nativeY = layer.repeatBandY(nativeY);
            }
            LevelChunkSection source = layerChunk.getSection(layerChunk.getSectionIndex(nativeY));
            if (source.hasOnlyAir()) {
                continue;
            }
            int sourceY = nativeY & 15;
            int targetY = worldY & 15;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.getBlockState(x, sourceY, z);
                    if (!state.isAir()) {
                        master.setBlockState(x, targetY, z, state, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Debug void terrain, or a disabled surface, leaves the chunk untouched. Otherwise the
     * selected layers are surfaced with the region's blender and biome manager, and possible
     * biomes are drawn from the region around the chunk.
     */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess protoChunk) {
        if (SharedConstants.debugVoidTerrain(protoChunk.getPos())) {
            return;
        }
        if (SharedConstants.DEBUG_DISABLE_SURFACE) {
            return;
        }

        int[] selected = selectedLayerIndices();
        if (selected.length == 0) {
            return;
        }

        long surfaceStarted = Mc3Profiling.begin();
        buildSurfaceLayers(
                protoChunk,
                structureManager,
                randomState,
                Blender.of(region),
                region.getBiomeManager(),
                selected,
                layer -> collectPossibleBiomes(region, layer)
        );
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.SURFACE, protoChunk);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_SURFACE, surfaceStarted, selected.length, protoChunk.getPos());
    }

    /**
     * Layers that share no section are surfaced in parallel on the surface dispatcher. Layers that
     * do share one would write that section at the same time, so they go through the sequential
     * path.
     */
    @SuppressWarnings("LoopOverArray")
    void buildSurfaceLayers(ChunkAccess protoChunk, StructureManager structureManager,
                            RandomState randomState, Blender blender, BiomeManager biomeManager,
                            int[] selected,
                            Function<Layer, Set<Holder<Biome>>> possibleBiomes) {
        if (selected.length == 1 || selectedBandSectionsOverlap(selected)) {
            // A single layer, or layers that share a section, are surfaced one after another.
            buildSurfaceLayersSequentially(
                    protoChunk, structureManager, randomState, blender, biomeManager, selected, possibleBiomes);
            return;
        }
        List<CompletableFuture<GenerationLayerView>> pending = new ArrayList<>(selected.length);
        for (int layerIndex : selected) {
            pending.add(SurfaceLayerDispatcher.SHARED.supplyBounded(() ->
                    buildLayerSurface(
                            protoChunk,
                            structureManager,
                            randomState,
                            blender,
                            biomeManager,
                            possibleBiomes,
                            layerIndex
                    )));
        }
        // exceptionally swallows failures so the wait covers every task. The loop below then
        // merges views in selection order, and the first failure surfaces when its future is
        // reached; views after it are not merged.
        CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new))
                .exceptionally(ignored -> null)
                .join();

        // Every layer has finished; merge in order, rethrowing the first failure.
        for (CompletableFuture<GenerationLayerView> future : pending) {
            finishLayerView(awaitLayerSurface(future));
        }
    }

    /**
     * Each layer's view is built only after the previous layer has been merged, so a later layer
     * sees earlier layers' surface writes in shared sections.
     */
    @SuppressWarnings("LoopOverArray")
    void buildSurfaceLayersSequentially(ChunkAccess protoChunk, StructureManager structureManager,
                                        RandomState randomState, Blender blender, BiomeManager biomeManager,
                                        int[] selected,
                                        Function<Layer, Set<Holder<Biome>>> possibleBiomes) {
        for (int i : selected) {
            finishLayerView(buildLayerSurface(
                    protoChunk,
                    structureManager,
                    randomState,
                    blender,
                    biomeManager,
                    possibleBiomes,
                    i
            ));
        }
    }

    /**
     * Builds the native view, primes its worldgen heightmaps, and runs the delegate's surface
     * pass. The returned view still has to be merged by finishLayerView.
     */
    private GenerationLayerView buildLayerSurface(ChunkAccess protoChunk,
                                                  StructureManager structureManager,
                                                  RandomState randomState, Blender blender,
                                                  BiomeManager biomeManager,
                                                  Function<Layer, Set<Holder<Biome>>> possibleBiomes,
                                                  int layerIndex) {
        Layer layer = layers.get(layerIndex);
        GenerationLayerView generatedView = createLayerView(protoChunk, layerIndex, randomState);
        ProtoChunk layerView = generatedView.chunk();
        SparseHeightmapPrimer.prime(layerView, EnumSet.of(
                Heightmap.Types.OCEAN_FLOOR_WG,
                Heightmap.Types.WORLD_SURFACE_WG
        ));
        // The surface works in layer-native quart Y; biome lookups translate it to world quart Y.
        BiomeManager worldYBiomeManager = biomeManager.withDifferentSource((quartX, quartY, quartZ) ->
                biomeManager.getNoiseBiomeAtQuart(quartX, layer.worldQuartY(quartY), quartZ));
        NoiseBasedChunkGenerator delegate = layerRuntime().delegates().get(layerIndex);
        delegate.buildSurface(layerView, new WorldGenerationContext(delegate, layerView),
                randomStateFor(layerIndex, randomState), structureManager,
                worldYBiomeManager, blender, possibleBiomes.apply(layer));
        return generatedView;
    }

    /**
     * Checks adjacent pairs only, which works because selectLayers sorts indices and layers are
     * ascending. For example, a lower layer generating up to 100 (section 6) overlaps an upper one
     * starting at 96 (section 6).
     */
    boolean selectedBandSectionsOverlap(int[] selected) {
        for (int i = 1; i < selected.length; i++) {
            Layer below = layers.get(selected[i - 1]);
            Layer above = layers.get(selected[i]);
            if (SectionPos.blockToSectionCoord(generationMaxY(below))
                    >= SectionPos.blockToSectionCoord(above.minY())) {
                return true;
            }
        }
        return false;
    }

    private static GenerationLayerView awaitLayerSurface(
            CompletableFuture<GenerationLayerView> pending) {
        // Unwraps CompletionException so callers see the original runtime exception or error.
        // Other checked causes stay wrapped.
        try {
            return pending.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtimeCause) {
                throw runtimeCause;
            }
            if (e.getCause() instanceof Error errorCause) {
                throw errorCause;
            }
            throw e;
        }
    }

    /**
     * Gathers biomes from the 3x3 chunks around the region centre, limited to sections inside both
     * the layer's span and each chunk. It then keeps only biomes the layer's source can produce.
     * The set uses reference identity, matching holder comparison.
     */
    private static Set<Holder<Biome>> collectPossibleBiomes(WorldGenRegion region, Layer layer) {
        ReferenceOpenHashSet<Holder<Biome>> set = new ReferenceOpenHashSet<>();
        ChunkPos center = region.getCenter();
        int minSectionY = SectionPos.blockToSectionCoord(layer.minY());
        int maxSectionY = SectionPos.blockToSectionCoord(generationMaxY(layer));
        for (int z = center.z() - 1; z <= center.z() + 1; z++) {
            for (int x = center.x() - 1; x <= center.x() + 1; x++) {
                ChunkAccess chunk = region.getChunk(x, z);
                int first = Math.max(minSectionY, chunk.getMinSectionY());
                int last = Math.min(maxSectionY, chunk.getMaxSectionY());
                for (int sectionY = first; sectionY <= last; sectionY++) {
                    chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY)).getBiomes().getAll(set::add);
                }
            }
        }
        set.retainAll(layer.biomeSource().possibleBiomes());
        return set;
    }

    /**
     * Runs each selected layer's carvers sequentially on its native view, then merges the view
     * before the next layer. The LayerCarverContext scope stays open only around the delegate
     * call.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState,
                             BiomeManager biomeManager, StructureManager structureManager,
                             ChunkAccess chunk) {
        if (SharedConstants.DEBUG_DISABLE_CARVERS) {
            return;
        }

        int[] selected = selectedLayerIndices();
        if (selected.length == 0) {
            return;
        }

        long carversStarted = Mc3Profiling.begin();
        ChunkPos pos = chunk.getPos();
        for (int i : selected) {
            GenerationLayerView generatedView = createLayerView(chunk, i, randomState);
            ProtoChunk layerView = generatedView.chunk();
            try (LayerCarverContext.Scope ignored = LayerCarverContext.enter()) {
                layerRuntime().delegates().get(i).applyCarvers(
                        region, seed, randomStateFor(i, randomState), biomeManager, structureManager, layerView);
            }
            finishLayerView(generatedView);
        }
        TerrainStageProbe.captureColumn(TerrainStageProbe.Stage.CARVERS, chunk);
        Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_CARVERS, carversStarted, selected.length, pos);
    }

    /**
     * For each structure set, the whole set is skipped if any of its structures already has a
     * valid start here, and also skipped if its placement does not pick this chunk. Single-entry
     * sets are tried directly. Multi-entry sets draw weighted choices without replacement until
     * one generates or none remain. The finally block records how many starts were generated, even
     * on failure.
     */
    @Override
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
                                 StructureManager structureManager, ChunkAccess centerChunk,
                                 StructureTemplateManager structureTemplateManager, ResourceKey<Level> level) {
        if (SharedConstants.DEBUG_DISABLE_STRUCTURES) {
            return;
        }

        long structuresStarted = Mc3Profiling.begin();
        int generatedStarts = 0;
        ChunkPos sourceChunkPos = centerChunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(centerChunk);
        try {
            nextStructureSet:
            for (Holder<StructureSet> set : state.possibleStructureSets()) {
                StructurePlacement placement = set.value().placement();
                List<StructureSet.StructureSelectionEntry> structures = set.value().structures();
                for (StructureSet.StructureSelectionEntry entry : structures) {
                    StructureStart existing = structureManager.getStartForStructure(sectionPos, entry.structure().value(), centerChunk);
                    if (existing != null && existing.isValid()) {
                        continue nextStructureSet;
                    }
                }
                if (!placement.isStructureChunk(state, sourceChunkPos.x(), sourceChunkPos.z())) {
                    continue;
                }

                if (structures.size() == 1) {
                    if (tryGenerateLayeredStructure(structures.getFirst(), structureManager, registryAccess,
                            structureTemplateManager, state.getLevelSeed(), centerChunk, sourceChunkPos, sectionPos,
                            level, state.randomState())) {
                        generatedStarts++;
                    }
                    continue;
                }

                ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(structures);
                // Seeded from the level seed and chunk position, so the choice order is the same
                // every time this chunk is generated.
                WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
                random.setLargeFeatureSeed(state.getLevelSeed(), sourceChunkPos.x(), sourceChunkPos.z());
                int totalWeight = options.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
                while (!options.isEmpty()) {
                    // Example with weights [3, 1] and total 4: a draw of 2 gives 2 - 3 < 0,
                    // choosing index 0. A draw of 3 gives 0 after the first entry and -1 after the
                    // second, choosing index 1.
                    int choice = random.nextInt(totalWeight);
                    int selectedIndex = 0;
                    for (StructureSet.StructureSelectionEntry option : options) {
                        choice -= option.weight();
                        if (choice < 0) {
                            break;
                        }
                        selectedIndex++;
                    }

                    StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
                    if (tryGenerateLayeredStructure(selected, structureManager, registryAccess,
                            structureTemplateManager, state.getLevelSeed(), centerChunk, sourceChunkPos, sectionPos,
                            level, state.randomState())) {
                        generatedStarts++;
                        break;
                    }

                    // A failed option is removed along with its weight, so the next draw covers
                    // only untried options.
                    options.remove(selectedIndex);
                    totalWeight -= selected.weight();
                }
            }
        } finally {
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_STRUCTURE_GENERATION,
                    structuresStarted, generatedStarts, sourceChunkPos);
        }
    }

    private boolean tryGenerateLayeredStructure(StructureSet.StructureSelectionEntry selected,
                                                StructureManager structureManager, RegistryAccess registryAccess,
                                                StructureTemplateManager structureTemplateManager, long seed,
                                                ChunkAccess centerChunk,
                                                ChunkPos sourceChunkPos,
                                                SectionPos sectionPos,
                                                ResourceKey<Level> level,
                                                RandomState fallbackRandomState) {
        Structure structure = selected.structure().value();
        // Carries over the reference count of any existing start, so references recorded from
        // neighbouring chunks are kept.
        int references = fetchReferences(structureManager, centerChunk, sectionPos, structure);
        Optional<GeneratedLayeredStart> generated = generateLayeredStart(
                selected,
                registryAccess,
                structureTemplateManager,
                seed,
                sourceChunkPos,
                references,
                level,
                fallbackRandomState
        );
        if (generated.isEmpty()) {
            return false;
        }

        structureManager.setStartForStructure(sectionPos, structure, generated.get().start(), centerChunk);
        return true;
    }

    public record GeneratedLayeredStart(StructureStart start, Identifier structure, int layerIndex) {
    }

    /**
     * Tries compatible layers in structureLayerOrder. Each attempt generates in the layer's native
     * coordinates, moves every piece up by the shift, and rejects starts whose bounds leave the
     * layer's min Y through generated top. The first start that fits is returned with its id and
     * layer.
     */
    public Optional<GeneratedLayeredStart> generateLayeredStart(
            StructureSet.StructureSelectionEntry selected,
            RegistryAccess registryAccess,
            StructureTemplateManager structureTemplateManager,
            long seed,
            ChunkPos sourceChunkPos,
            int references,
            ResourceKey<Level> level,
            RandomState fallbackRandomState
    ) {
        Structure structure = selected.structure().value();
        // Prefers the holder's own key and falls back to a registry lookup, so directly held
        // structures still get an id for layer rule checks.
        Identifier structureId = selected.structure().unwrapKey()
                .map(ResourceKey::identifier)
                .orElseGet(() -> registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(structure));
        Predicate<Holder<Biome>> validBiome = structure.biomes()::contains;
        LayerRuntime runtime = layerRuntime();
        for (int layerIndex : structureLayerOrder(structure, structureId)) {
                Layer layer = layers.get(layerIndex);
                if (layer.shift() != 0 && structure instanceof OceanMonumentStructure) {
                    // Ocean monuments are only generated in untranslated layers.
                    continue;
                }
                NoiseBasedChunkGenerator delegate = runtime.delegates().get(layerIndex);
                RandomState layerRandomState = randomStateFor(layerIndex, fallbackRandomState);
                StructureStart start = structure.generate(
                        selected.structure(),
                        level,
                        registryAccess,
                        delegate,
                        delegate.getBiomeSource(),
                        layerRandomState,
                        structureTemplateManager,
                        seed,
                        sourceChunkPos,
                        references,
                        runtime.generationAccessors().get(layerIndex),
                        validBiome
                );
                if (!start.isValid()) {
                    continue;
                }
                // Moving the pieces changes the start in place. A start rejected by the bounds
                // check below is simply discarded.
                for (StructurePiece piece : start.getPieces()) {
                    piece.move(0, layer.shift(), 0);
                }
                BoundingBox bounds = start.getBoundingBox();
                if (bounds.minY() < layer.minY() || bounds.maxY() > generationMaxY(layer)) {
                    continue;
                }
                return Optional.of(new GeneratedLayeredStart(start, structureId, layerIndex));
            }
        return Optional.empty();
    }

    /**
     * Asks every compatible configured layer whether it can choose a generation point, without
     * generating or placing pieces.
     */
    public boolean canGenerateLayeredStructure(RegistryAccess registryAccess, RandomState fallbackRandomState,
                                               StructureTemplateManager structureTemplateManager,
                                               long seed, ChunkPos pos, Structure structure) {
        // Only asks whether a generation point exists in native coordinates. Unlike
        // generateLayeredStart, it applies no shift and no bounds check. A structure missing from
        // the registry gets a null id, which allowsStructure handles.
        Identifier structureId = registryAccess.lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        Predicate<Holder<Biome>> validBiome = structure.biomes()::contains;
        LayerRuntime runtime = layerRuntime();
        for (int layerIndex : structureLayerOrder(structure, structureId)) {
            Layer layer = layers.get(layerIndex);
            if (layer.shift() != 0 && structure instanceof OceanMonumentStructure) {
                continue;
            }
            NoiseBasedChunkGenerator delegate = runtime.delegates().get(layerIndex);
            Structure.GenerationContext context = new Structure.GenerationContext(
                    registryAccess, delegate, delegate.getBiomeSource(),
                    randomStateFor(layerIndex, fallbackRandomState),
                    structureTemplateManager, seed, pos, runtime.generationAccessors().get(layerIndex),
                    validBiome);
            if (structure.findValidGenerationPoint(context).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list each call, with the primary layer first when compatible. Structures
     * therefore land in the primary layer whenever it can hold them.
     */
    private List<Integer> structureLayerOrder(Structure structure, @Nullable Identifier structureId) {
        // The primary layer comes first, then the other compatible layers in configured order.
        ArrayList<Integer> compatible = new ArrayList<>(layers.size());
        if (layerCanGenerate(structure, structureId, layers.get(primaryIndex))) {
            compatible.add(primaryIndex);
        }
        for (int i = 0; i < layers.size(); i++) {
            if (i != primaryIndex && layerCanGenerate(structure, structureId, layers.get(i))) {
                compatible.add(i);
            }
        }
        return compatible;
    }

    /**
     * A layer qualifies when its structure rules allow the id and its biome source shares at least
     * one biome with the structure's biome set.
     */
    private boolean layerCanGenerate(Structure structure, @Nullable Identifier structureId, Layer layer) {
        if (!allowsStructure(layer, structureId)) {
            return false;
        }
        for (Holder<Biome> biome : layer.biomeSource().possibleBiomes()) {
            if (structure.biomes().contains(biome)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A structure without an id is allowed only when structures are enabled and the layer has no
     * include list, since an include list cannot name it.
     */
    private static boolean allowsStructure(Layer layer, @Nullable Identifier structureId) {
        LayerRules.Structures rules = layer.rules().structures();
        return structureId != null
                ? rules.allows(structureId)
                : rules.enabled() && rules.include().isEmpty();
    }

    private static int fetchReferences(StructureManager structureManager, ChunkAccess centerChunk, SectionPos sectionPos, Structure structure) {
        StructureStart previous = structureManager.getStartForStructure(sectionPos, structure, centerChunk);
        return previous != null ? previous.getReferences() : 0;
    }

    /**
     * Non-region levels use the inherited decoration. Unified mode decorates the selected layers'
     * section span through the shared closure decoration. Otherwise an incremental session runs to
     * completion. A merge conflict restarts from a fresh session up to
     * MAX_DECORATION_MERGE_ATTEMPTS times: attempts 1 to 3 log and retry, and attempt 4 rethrows.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (!(level instanceof WorldGenRegion region)) {
            super.applyBiomeDecoration(level, chunk, structureManager);
            return;
        }

        if (selectedLayerIndices().length == 0) {
            return;
        }

        if ("unified".equals(Mc3Config.get().generationMode())) {
            if (SharedConstants.debugVoidTerrain(chunk.getPos())) {
                return;
            }
            int[] spanCubes = unifiedDecorationSpanCubes();
            if (spanCubes != null) {
                unifiedClosureDecoration(region.getLevel()).run(
                        region, chunk, spanCubes[0], spanCubes[1]);
            }
            return;
        }

        for (int attempt = 1; ; attempt++) {
            try (DecorationSession session = beginIncrementalBiomeDecoration(region, chunk, structureManager)) {
                while (!session.runNextUnit()) {
                    // Run placement units until the session reports completion.
                }
                return;
            } catch (LayerMergeConflictException conflict) {
                if (attempt >= MAX_DECORATION_MERGE_ATTEMPTS) {
                    throw conflict;
                }
                Mc3.LOGGER.warn(
                        "Decoration of {} raced a concurrent feature merge ({}); restarting from a fresh snapshot (attempt {}/{})",
                        chunk.getPos(), conflict.getMessage(), attempt + 1, MAX_DECORATION_MERGE_ATTEMPTS);
                // Back off before retrying from a fresh snapshot.
                DecorationMergeBackoff.park(attempt);
            }
        }
    }

    /**
     * Returns the section span covered by the selected layers, or {@code null} when no
     * layer is selected.
     */
    private int @Nullable [] unifiedDecorationSpanCubes() {
        // Returns section Y bounds, which match cube Y. For example, one layer -64..319 gives [-4,
        // 19]. With no selected layer min stays above max and null is returned.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int layerIndex : selectedLayerIndices()) {
            Layer layer = layers.get(layerIndex);
            minY = Math.min(minY, layer.minY());
            maxY = Math.max(maxY, generationMaxY(layer));
        }
        if (minY > maxY) {
            return null;
        }
        // Clamp to sections -1875000..1874999, i.e. the ±30,000,000 block range.
        return new int[]{
                Math.max(CubePos.MIN_COORDINATE, SectionPos.blockToSectionCoord(minY)),
                Math.min(CubePos.MAX_COORDINATE, SectionPos.blockToSectionCoord(maxY))
        };
    }

    private UnifiedClosureDecoration unifiedClosureDecoration(ServerLevel level) {
        // Two threads can both create an instance; compareAndSet keeps the first and the loser's
        // is dropped. The instance is bound to the level passed at creation, and later calls
        // return it whatever level they pass.
        UnifiedClosureDecoration existing = unifiedClosureDecoration.get();
        if (existing != null) {
            return existing;
        }
        UnifiedClosureDecoration created = UnifiedClosureDecoration.forLevel(level, this);
        return unifiedClosureDecoration.compareAndSet(null, created)
                ? created : unifiedClosureDecoration.get();
    }

    /** Admission metrics of the unified closure decoration, or {@code null} before it exists. */
    public UnifiedClosureDecoration.@Nullable AdmissionMetrics unifiedClosureAdmissionMetrics() {
        UnifiedClosureDecoration existing = unifiedClosureDecoration.get();
        return existing == null ? null : existing.admissionMetrics();
    }

    /**
     * Starts decoration state for the per-layer child views selected by the active generation
     * scope.
     */
    public DecorationSession beginIncrementalBiomeDecoration(
            WorldGenRegion region, ChunkAccess chunk, StructureManager structureManager) {
        // Column form: no cube window, and the level chunk source's random state is the fallback
        // for layers without their own.
        ChunkPos centerPos = chunk.getPos();
        // Void debug terrain has nothing to decorate.
        int[] selected = SharedConstants.debugVoidTerrain(centerPos) ? new int[0] : selectedLayerIndices();
        return beginIncrementalBiomeDecoration(
                region, chunk, structureManager, region.getLevel().getChunkSource().randomState(), selected, null);
    }

    /**
     * Opens decoration state for the given layers. With a {@code cube}, each layer works in the
     * cube's window for that layer and feature origins are limited to the cube's halo.
     */
    public DecorationSession beginIncrementalBiomeDecoration(
            WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager,
            RandomState fallbackRandomState, int[] selected, @Nullable CubeDecoration cube) {
        // Builds one LayerDecorationState per selected layer and registry key maps shared by all
        // layers. Structures are grouped by decoration step ordinal. If any step fails, every
        // layer level opened so far is closed, and close failures are attached as suppressed.
        ChunkPos centerPos = chunk.getPos();
        LayerRuntime runtime = layerRuntime();
        PalettedContainerFactory factory = requireContainerFactory();
        List<LayerDecorationState> layerStates = new ArrayList<>(selected.length);
        try {
            int featureStepCount = 0;
            for (int i : selected) {
                Layer layer = layers.get(i);
                RandomState layerRandomState = randomStateFor(i, fallbackRandomState);
                CubeLayerWindow window = cube == null ? null : cube.layerWindows().get(i);
                // A cube profile must cover every selected layer, because a missing window would
                // silently fall back to the full layer height.
                if (cube != null && window == null) {
                    throw new IllegalStateException("Cube decoration profile has no window for layer " + i);
                }
                LayerWorldGenLevel layerLevel = new LayerWorldGenLevel(
                        level, layer,
                        window != null ? window.windowAccessor() : runtime.generationAccessors().get(i),
                        runtime.delegates().get(i), layerRandomState, factory,
                        window != null ? window.heightmapScan() : null,
                        window != null ? window.dropRecorder() : null);
                LayerStructureGenerator structureGenerator = new LayerStructureGenerator(
                        layeredBiomeSource, layer, runtime.delegates().get(i),
                        runtime.generationAccessors().get(i), layerRandomState);
                List<FeatureSorter.StepFeatureData> features = runtime.featuresPerStep().get(i);
                Set<Holder<Biome>> possibleBiomes = collectPossibleBiomes(layerLevel, centerPos);
                possibleBiomes.retainAll(layerLevel.generator().getBiomeSource().possibleBiomes());
                // The unique starting seed is replaced by setDecorationSeed, so the layer random
                // depends only on the level seed and chunk position.
                WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
                long decorationSeed = random.setDecorationSeed(
                        layerLevel.getSeed(), centerPos.getMinBlockX(), centerPos.getMinBlockZ());
                layerStates.add(new LayerDecorationState(
                        layerLevel, structureGenerator, features, possibleBiomes, random, decorationSeed));
                featureStepCount = Math.max(featureStepCount, features.size());
            }

            HolderLookup.RegistryLookup<Structure> structures =
                    level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            Map<Structure, ResourceKey<Structure>> structureKeys = new IdentityHashMap<>();
            // Identity maps because lookups use the exact registry instances that structure starts
            // and step lists hold.
            structures.listElements().forEach(reference -> structureKeys.put(reference.value(), reference.key()));
            Map<Integer, List<Structure>> structuresByStep = structures.listElements()
                    .map(Holder.Reference::value)
                    .collect(Collectors.groupingBy(structure -> structure.step().ordinal()));
            HolderLookup.RegistryLookup<PlacedFeature> featureLookup =
                    level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
            Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys = new IdentityHashMap<>();
            featureLookup.listElements().forEach(reference -> featureKeys.put(reference.value(), reference.key()));

            SectionPos sectionPos = SectionPos.of(centerPos, level.getMinSectionY());
            WorldgenRandom structureRandom =
                    new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
            long structureDecorationSeed = structureRandom.setDecorationSeed(
                    level.getSeed(), centerPos.getMinBlockX(), centerPos.getMinBlockZ());
            // At least one pass per decoration step even if no layer has that many feature steps,
            // so structures in every step get their turn.
            int generationSteps = Math.max(GenerationStep.Decoration.values().length, featureStepCount);
            return new DecorationSession(
                    level, chunk, structureManager, centerPos, List.copyOf(layerStates), structureKeys,
                    Map.copyOf(structuresByStep), featureKeys, sectionPos, structureRandom,
                    structureDecorationSeed, generationSteps, cube);
        } catch (RuntimeException | Error failure) {
            for (LayerDecorationState layerState : layerStates) {
                try {
                    layerState.level().close();
                } catch (RuntimeException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Bounds for decorating part of a column: the target cube rows, the window cube rows,
     * the per-feature origin halo in cubes, and each layer's window.
     */
    public record CubeDecoration(ChunkPos targetColumn, int targetMinCubeY, int targetMaxCubeY,
                                 int windowMinCubeY, int windowMaxCubeY,
                                 ToIntFunction<@Nullable Identifier> originHaloCubes,
                                 Map<Integer, CubeLayerWindow> layerWindows) {
        /**
         * Converts cube rows to world Y. For example, target cubes 2..3 cover 32..63.
         */
        public int targetMinWorldY() {
            return targetMinCubeY << 4;
        }

        public int targetMaxWorldY() {
            return (targetMaxCubeY << 4) + 15;
        }

        public int windowMinWorldY() {
            return windowMinCubeY << 4;
        }

        public int windowMaxWorldY() {
            return (windowMaxCubeY << 4) + 15;
        }
    }

    public record CubeLayerWindow(LayerHeightAccessor windowAccessor,
                                  LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan,
                                  BiConsumer<BlockPos, BlockState> dropRecorder) {
    }

    /**
     * Pausable decoration cursor that places one structure piece or feature per
     * {@link #runNextUnit()} call.
     */
    @SuppressWarnings("LoopOverArray")
    public final class DecorationSession implements AutoCloseable {
        /**
         * Cursor state is kept in fields so runNextUnit can stop after one unit and resume. The
         * step index drives both the structure cursor (structure, start, piece) and the feature
         * cursor (layer, feature, placement iterator, repeats).
         */
        private final WorldGenLevel level;
        private final ChunkAccess chunk;
        private final StructureManager structureManager;
        private final ChunkPos centerPos;
        private final List<LayerDecorationState> layerStates;
        private final Map<Structure, ResourceKey<Structure>> structureKeys;
        private final Map<Integer, List<Structure>> structuresByStep;
        private final Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys;
        private final SectionPos sectionPos;
        private final WorldgenRandom structureRandom;
        private final long structureDecorationSeed;
        private final int generationSteps;
        private int stepIndex;
        private int structureIndex;
        private @Nullable Structure currentStructure;
        private @Nullable Supplier<String> currentStructureName;
        private List<StructureStart> currentStructureStarts = List.of();
        private int structureStartIndex;
        private @Nullable StructureStart currentStructureStart;
        private @Nullable LayerDecorationState currentStructureLayer;
        private List<StructurePiece> currentStructurePieces = List.of();
        private @Nullable BoundingBox currentStructureWritableArea;
        private @Nullable BlockPos currentStructureReferencePos;
        private int structurePieceIndex;
        private int layerStateIndex;
        private int @Nullable [] featureIndices;
        private int featureCursor;
        private @Nullable ConfiguredFeature<?, ?> currentConfiguredFeature;
        private @Nullable PlacedFeature currentPlacedFeature;
        private @Nullable Supplier<String> currentFeatureName;
        private @Nullable PlacementContext currentPlacementContext;
        private @Nullable Stream<BlockPos> currentPlacements;
        private @Nullable Iterator<BlockPos> currentPlacementIterator;
        /**
         * Remaining repeats beyond the current one, from attemptCount minus one. Each repeat
         * reopens the placement stream.
         */
        private int currentFeatureRepeatsRemaining;
        private final @Nullable CubeDecoration cube;
        private int currentFeatureIndex;
        /**
         * World-Y origin window for the current feature in cube mode: target rows widened by the
         * feature's halo.
         */
        private int currentOriginWindowMinY;
        private int currentOriginWindowMaxY;
        private @Nullable WorldgenRandom cubeContentRandom;
        private boolean finished;
        private boolean closed;

        private DecorationSession(WorldGenLevel level, ChunkAccess chunk,
                                  StructureManager structureManager, ChunkPos centerPos,
                                  List<LayerDecorationState> layerStates,
                                  Map<Structure, ResourceKey<Structure>> structureKeys,
                                  Map<Integer, List<Structure>> structuresByStep,
                                  Map<PlacedFeature, ResourceKey<PlacedFeature>> featureKeys,
                                  SectionPos sectionPos, WorldgenRandom structureRandom,
                                  long structureDecorationSeed, int generationSteps,
                                  @Nullable CubeDecoration cube) {
            this.level = level;
            this.chunk = chunk;
            this.structureManager = structureManager;
            this.centerPos = centerPos;
            this.layerStates = layerStates;
            this.structureKeys = structureKeys;
            this.structuresByStep = structuresByStep;
            this.featureKeys = featureKeys;
            this.sectionPos = sectionPos;
            this.structureRandom = structureRandom;
            this.structureDecorationSeed = structureDecorationSeed;
            this.generationSteps = generationSteps;
            this.cube = cube;
        }

        /**
         * Runs the next placement unit. Returns {@code true} once decoration has finished.
         */
        public boolean runNextUnit() {
            // Each step runs its structures first, then its features, then advances; one unit is
            // one piece, one afterPlace or one feature placement. Finishing or any exception
            // closes the session. Merge conflicts are rethrown unchanged, and all other failures
            // become a crash report.
            if (finished) {
                return true;
            }
            if (closed) {
                throw new IllegalStateException("Decoration session is closed");
            }
            try {
                while (stepIndex < generationSteps) {
                    if (runNextStructureStart()) {
                        return false;
                    }
                    if (runNextFeature()) {
                        return false;
                    }
                    advanceStep();
                }

                if (SharedConstants.DEBUG_FEATURE_COUNT) {
                    FeatureCountTracker.chunkDecorated(level.getLevel());
                }
                finished = true;
                close();
                return true;
            } catch (Exception failure) {
                close();
                if (failure instanceof LayerMergeConflictException conflict) {
                    // Merge conflicts are passed on unchanged so the caller can retry.
                    throw conflict;
                }
                CrashReport report = CrashReport.forThrowable(failure, "Biome decoration");
                report.addCategory("Generation")
                        .setDetail("CenterX", centerPos.x())
                        .setDetail("CenterZ", centerPos.z());
                throw new ReportedException(report);
            } finally {
                // Runs after every unit, success or failure, so the level never keeps a stale
                // generating name.
                level.setCurrentlyGenerating(null);
            }
        }

        /**
         * Resolves the starts for the current structure once. In column mode the structure random
         * is seeded once per structure and step and continues across pieces. In cube mode it is
         * reseeded per piece, so each piece's sequence does not depend on which pieces ran
         * earlier.
         */
        private boolean runNextStructureStart() {
            if (!structureManager.shouldGenerateStructures()) {
                return false;
            }
            List<Structure> structures = structuresByStep.getOrDefault(stepIndex, Collections.emptyList());
            while (structureIndex < structures.size()) {
                if (currentStructure == null) {
                    currentStructure = structures.get(structureIndex);
                    Structure structure = currentStructure;
                    currentStructureName = () -> Optional.ofNullable(structureKeys.get(structure))
                            .map(Object::toString)
                            .orElseGet(structure::toString);
                    structureRandom.setFeatureSeed(structureDecorationSeed, structureIndex, stepIndex);
                    List<StructureStart> starts = new ArrayList<>();
                    for (StructureStart start : structureManager.startsForStructure(sectionPos, structure)) {
                        starts.add(start);
                    }
                    currentStructureStarts = List.copyOf(starts);
                    structureStartIndex = 0;
                }

                if (structureStartIndex < currentStructureStarts.size()) {
                    if (currentStructureStart == null) {
                        startStructure(currentStructureStarts.get(structureStartIndex));
                        // Starts that fit no layer, or have no pieces, are skipped without
                        // counting as a unit.
                        if (currentStructureLayer == null || currentStructurePieces.isEmpty()) {
                            finishStructureStart();
                            continue;
                        }
                    }

                    while (structurePieceIndex < currentStructurePieces.size()) {
                        StructurePiece piece = currentStructurePieces.get(structurePieceIndex++);
                        // Pieces outside the writable area are passed over within the same call,
                        // so each returned unit did real placement work.
                        if (!piece.getBoundingBox().intersects(currentStructureWritableArea)) {
                            continue;
                        }
                        if (cube != null) {
                            // The index was already advanced, so minus one names this piece.
                            reseedCubeStructureRandom(structurePieceIndex - 1);
                        }
                        long started = Mc3Profiling.begin();
                        try (LayerStructurePlacementContext.Scope ignored =
                                     LayerStructurePlacementContext.push(currentStructureLayer.level())) {
                            level.setCurrentlyGenerating(currentStructureName);
                            piece.postProcess(
                                    level,
                                    structureManager,
                                    currentStructureLayer.structureGenerator(),
                                    structureRandom,
                                    currentStructureWritableArea,
                                    centerPos,
                                    currentStructureReferencePos
                            );
                        } catch (Exception failure) {
                            throw structureFailure(failure);
                        } finally {
                            Mc3Profiling.record(
                                    Mc3Profiling.Metric.WORLDGEN_STRUCTURE_PLACEMENT,
                                    started,
                                    0L,
                                    currentStructureName.get()
                            );
                        }
                        return true;
                    }

                    // afterPlace runs once per start after all its pieces, as its own unit. In
                    // cube mode it is seeded with piece index -1 so it differs from every piece.
                    long started = Mc3Profiling.begin();
                    try (LayerStructurePlacementContext.Scope ignored =
                                 LayerStructurePlacementContext.push(currentStructureLayer.level())) {
                        level.setCurrentlyGenerating(currentStructureName);
                        if (cube != null) {
                            reseedCubeStructureRandom(-1);
                        }
                        currentStructureStart.getStructure().afterPlace(
                                level,
                                structureManager,
                                currentStructureLayer.structureGenerator(),
                                structureRandom,
                                currentStructureWritableArea,
                                centerPos,
                                new PiecesContainer(currentStructurePieces)
                        );
                    } catch (Exception failure) {
                        throw structureFailure(failure);
                    } finally {
                        Mc3Profiling.record(
                                Mc3Profiling.Metric.WORLDGEN_STRUCTURE_PLACEMENT,
                                started,
                                1L,
                                currentStructureName.get()
                        );
                    }
                    finishStructureStart();
                    return true;
                }

                // All starts are done, so the cursor moves to the next structure of this step.
                currentStructure = null;
                currentStructureName = null;
                currentStructureStarts = List.of();
                structureStartIndex = 0;
                clearStructureStart();
                structureIndex++;
            }
            return false;
        }

        /**
         * Chooses the first selected layer whose rules allow the structure and whose min Y through
         * generated top contain the whole start. The reference position is the first piece's
         * centre X and Z at its bottom Y.
         */
        private void startStructure(StructureStart start) {
            currentStructureStart = start;
            BoundingBox bounds = start.getBoundingBox();
            ResourceKey<Structure> structureKey = structureKeys.get(start.getStructure());
            Identifier structureId = structureKey == null ? null : structureKey.identifier();
            for (LayerDecorationState layerState : layerStates) {
                Layer layer = layerState.level().layer();
                if (allowsStructure(layer, structureId)
                        && bounds.minY() >= layer.minY()
                        && bounds.maxY() <= generationMaxY(layer)) {
                    currentStructureLayer = layerState;
                    break;
                }
            }
            if (currentStructureLayer == null) {
                return;
            }

            currentStructurePieces = start.getPieces();
            if (currentStructurePieces.isEmpty()) {
                return;
            }
            currentStructureWritableArea = writableArea(chunk, currentStructureLayer.level().layer());
            BoundingBox firstBounds = currentStructurePieces.getFirst().getBoundingBox();
            BlockPos centre = firstBounds.getCenter();
            currentStructureReferencePos = new BlockPos(centre.getX(), firstBounds.minY(), centre.getZ());
            structurePieceIndex = 0;
        }

        /**
         * Mixes step, structure, start column, reference position and piece index into one seed.
         * The same seed is given to the structure random, the layer level and any cube region, so
         * they all repeat together for the same piece.
         */
        private void reseedCubeStructureRandom(int pieceIndex) {
            long seed = structureDecorationSeed + structureIndex + 10000L * stepIndex;
            ChunkPos startColumn = currentStructureStart.getChunkPos();
            seed = RandomSupport.mixStafford13(seed ^ startColumn.x());
            seed = RandomSupport.mixStafford13(seed ^ startColumn.z());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getX());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getY());
            seed = RandomSupport.mixStafford13(seed ^ currentStructureReferencePos.getZ());
            seed = RandomSupport.mixStafford13(seed ^ pieceIndex);
            structureRandom.setSeed(seed);
            currentStructureLayer.level().reseedFeatureRandom(seed);
            if (level instanceof CubeWorldGenRegion cubeRegion) {
                cubeRegion.reseedRandom(seed);
            }
        }

        /**
         * Column mode writes the whole chunk from one above the layer's bottom to its generated
         * top. Cube mode limits that to the target column and the window rows; for example, window
         * cubes 1..3 in layer 0..99 give Y 16..63.
         */
        private BoundingBox writableArea(ChunkAccess chunk, Layer layer) {
            if (cube == null) {
                return getWritableArea(chunk, layer);
            }
            ChunkPos target = cube.targetColumn();
            return new BoundingBox(
                    target.getMinBlockX(),
                    Math.max(layer.minY() + 1, cube.windowMinWorldY()),
                    target.getMinBlockZ(),
                    target.getMaxBlockX(),
                    Math.min(generationMaxY(layer), cube.windowMaxWorldY()),
                    target.getMaxBlockZ()
            );
        }

        private void finishStructureStart() {
            structureStartIndex++;
            clearStructureStart();
        }

        private void clearStructureStart() {
            currentStructureStart = null;
            currentStructureLayer = null;
            currentStructurePieces = List.of();
            currentStructureWritableArea = null;
            currentStructureReferencePos = null;
            structurePieceIndex = 0;
        }

        private ReportedException structureFailure(Exception failure) {
            CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
            report.addCategory("Feature").setDetail("Description", currentStructureName::get);
            return new ReportedException(report);
        }

        /**
         * Steps through layers in order for the current step. Layers with fewer feature steps are
         * skipped. The step's possible feature indices are computed once per layer, and features
         * are started until one yields placements. Each call places at most one position. When a
         * feature's positions run out it repeats or closes, and after the last feature the cursor
         * moves to the next layer.
         */
        private boolean runNextFeature() {
            while (layerStateIndex < layerStates.size()) {
                LayerDecorationState layerState = layerStates.get(layerStateIndex);
                if (stepIndex >= layerState.features().size()) {
                    layerStateIndex++;
                    continue;
                }

                if (featureIndices == null) {
                    featureIndices = possibleFeatureIndices(layerState, stepIndex);
                    featureCursor = 0;
                }
                if (currentPlacementIterator == null) {
                    while (featureCursor < featureIndices.length) {
                        if (startFeature(layerState, featureIndices[featureCursor++])) {
                            break;
                        }
                    }
                }

                if (currentPlacementIterator != null) {
                    try (LayerFeatureContext.Scope ignored = LayerFeatureContext.push(layerState.level())) {
                        level.setCurrentlyGenerating(currentFeatureName);
                        BlockPos position = nextPlacementInWindow(layerState);
                        if (position != null) {
                            long started = Mc3Profiling.begin();
                            int placed = 0;
                            try {
                                // The content random is seeded per feature, step and native
                                // position. A placement's contents therefore do not depend on how
                                // many placements ran before it.
                                WorldgenRandom contentRandom = cubeContentRandom();
                                long contentSeed = cubeFeatureContentSeed(
                                        layerState.decorationSeed(), currentFeatureIndex, stepIndex, position);
                                contentRandom.setSeed(contentSeed);
                                layerState.level().reseedFeatureRandom(cubeLevelRandomSeed(contentSeed));
                                if (currentConfiguredFeature.place(
                                        currentPlacementContext.getLevel(),
                                        currentPlacementContext.generator(),
                                        contentRandom,
                                        position)) {
                                    placed = 1;
                                    if (SharedConstants.DEBUG_FEATURE_COUNT) {
                                        FeatureCountTracker.featurePlaced(
                                                currentPlacementContext.getLevel().getLevel(),
                                                currentConfiguredFeature,
                                                currentPlacementContext.topFeature()
                                        );
                                    }
                                }
                            } catch (Exception failure) {
                                CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
                                report.addCategory("Feature").setDetail("Description", currentFeatureName::get);
                                throw new ReportedException(report);
                            } finally {
                                Mc3Profiling.record(
                                        Mc3Profiling.Metric.WORLDGEN_DECORATION,
                                        started,
                                        placed,
                                        currentFeatureName.get()
                                );
                            }
                            return true;
                        }
                    } catch (Exception failure) {
                        CrashReport report = CrashReport.forThrowable(failure, "Feature placement");
                        report.addCategory("Feature").setDetail("Description", currentFeatureName::get);
                        throw new ReportedException(report);
                    }
                    if (currentFeatureRepeatsRemaining > 0) {
                        currentFeatureRepeatsRemaining--;
                        openFeaturePlacements(layerState);
                    } else {
                        closeCurrentFeature();
                    }
                    continue;
                }

                featureIndices = null;
                featureCursor = 0;
                layerStateIndex++;
            }
            return false;
        }

        /**
         * Column mode returns every position. Cube mode converts to world Y by the shift and
         * consumes and drops positions outside the origin window.
         */
        private @Nullable BlockPos nextPlacementInWindow(LayerDecorationState layerState) {
            while (currentPlacementIterator.hasNext()) {
                BlockPos position = currentPlacementIterator.next();
                if (cube == null) {
                    return position;
                }
                int worldY = position.getY() + layerState.level().layer().shift();
                if (worldY >= currentOriginWindowMinY && worldY <= currentOriginWindowMaxY) {
                    return position;
                }
            }
            return null;
        }

        private WorldgenRandom cubeContentRandom() {
            if (cubeContentRandom == null) {
                cubeContentRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
            }
            return cubeContentRandom;
        }

        /**
         * Applies the layer's feature rules: a feature without an id is allowed only when features
         * are enabled and nothing is included. Replacements apply by id. In cube mode the origin
         * window is set, with negative halos treated as 0; for example, a halo of 2 cubes around
         * target cubes 3..3 gives 16..95. Returns false when the feature is disallowed or rolls
         * zero attempts.
         */
        private boolean startFeature(LayerDecorationState layerState, int featureIndex) {
            FeatureSorter.StepFeatureData stepData = layerState.features().get(stepIndex);
            PlacedFeature sourceFeature = stepData.features().get(featureIndex);
            ResourceKey<PlacedFeature> featureKey = featureKeys.get(sourceFeature);
            Identifier featureId = featureKey == null ? null : featureKey.identifier();
            LayerRules.Features rules = layerState.level().layer().rules().features();
            boolean allowed = featureId != null ? rules.allows(featureId) : rules.enabled() && rules.include().isEmpty();
            double multiplier = featureId != null ? rules.attemptsMultiplier(featureId) : allowed ? 1.0 : 0.0;
            if (!allowed || multiplier == 0.0) {
                return false;
            }
            Holder<PlacedFeature> replacement = featureId != null ? rules.replacements().get(featureId) : null;
            PlacedFeature feature = replacement != null ? replacement.value() : sourceFeature;
            currentConfiguredFeature = feature.feature().value();
            currentPlacedFeature = feature;
            currentFeatureName = featureName(sourceFeature, feature, replacement);
            currentFeatureIndex = featureIndex;
            if (cube != null) {
                int haloBlocks = Math.max(0, cube.originHaloCubes().applyAsInt(featureId)) * 16;
                currentOriginWindowMinY = cube.targetMinWorldY() - haloBlocks;
                currentOriginWindowMaxY = cube.targetMaxWorldY() + haloBlocks;
            }
            // Seeding happens before attemptCount draws, so the attempt count and the placement
            // modifiers that follow use the same deterministic sequence.
            layerState.random().setFeatureSeed(layerState.decorationSeed(), featureIndex, stepIndex);
            int repeats = attemptCount(multiplier, layerState.random());
            if (repeats == 0) {
                currentConfiguredFeature = null;
                currentPlacedFeature = null;
                currentFeatureName = null;
                return false;
            }
            // The context keeps the source feature as the top feature, so feature counting records
            // the configured feature even when a replacement runs.
            currentPlacementContext = new PlacementContext(
                    layerState.level(), layerState.level().generator(), Optional.of(sourceFeature));
            currentFeatureRepeatsRemaining = repeats - 1;
            openFeaturePlacements(layerState);
            return true;
        }

        /**
         * Names are resolved once here. A replacement shows as "source -> replacement" in crash
         * reports and profiling.
         */
        private Supplier<String> featureName(PlacedFeature source, PlacedFeature effective,
                                             @Nullable Holder<PlacedFeature> replacement) {
            String sourceName = Optional.ofNullable(featureKeys.get(source)).map(Object::toString)
                    .orElseGet(source::toString);
            if (replacement == null) {
                return () -> sourceName;
            }
            String replacementName = replacement.unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElseGet(effective::toString);
            return () -> sourceName + " -> " + replacementName;
        }

        /**
         * Closes the previous stream first. The placement chain starts at the layer level's origin
         * for the centre chunk and applies each modifier lazily. Repeats are not reseeded, so each
         * repeat continues the random and yields new positions.
         */
        private void openFeaturePlacements(LayerDecorationState layerState) {
            if (currentPlacements != null) {
                currentPlacements.close();
            }
            Stream<BlockPos> placements = Stream.of(layerState.level().origin(centerPos));
            PlacedFeature feature = Objects.requireNonNull(currentPlacedFeature, "currentPlacedFeature");
            for (PlacementModifier modifier : feature.placement()) {
                placements = placements.flatMap(position -> modifier.getPositions(
                        currentPlacementContext, layerState.random(), position));
            }
            currentPlacements = placements;
            currentPlacementIterator = placements.iterator();
        }

        private void closeCurrentFeature() {
            if (currentPlacements != null) {
                currentPlacements.close();
            }
            currentConfiguredFeature = null;
            currentPlacedFeature = null;
            currentFeatureName = null;
            currentPlacementContext = null;
            currentPlacements = null;
            currentPlacementIterator = null;
            currentFeatureRepeatsRemaining = 0;
        }

        /**
         * Resets both cursors for the next step, so every layer and structure list is walked again
         * from the start.
         */
        private void advanceStep() {
            closeCurrentFeature();
            stepIndex++;
            structureIndex = 0;
            currentStructure = null;
            currentStructureName = null;
            currentStructureStarts = List.of();
            structureStartIndex = 0;
            clearStructureStart();
            layerStateIndex = 0;
            featureIndices = null;
            featureCursor = 0;
        }

        /**
         * Idempotent. Closes the open feature stream and every layer level, which runNextUnit
         * depends on when it closes after finishing or failing.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            level.setCurrentlyGenerating(null);
            closeCurrentFeature();
            for (LayerDecorationState layerState : layerStates) {
                layerState.level().close();
            }
        }
    }

    /**
     * The whole part is always used, and the fraction adds one more attempt with that probability.
     * For example, 2.3 gives 2 or 3 and 0.5 gives 0 or 1. A random value is drawn only when the
     * fraction is positive.
     */
    private static int attemptCount(double multiplier, WorldgenRandom random) {
        int whole = (int) Math.floor(multiplier);
        double fraction = multiplier - whole;
        return fraction > 0.0 && random.nextDouble() < fraction ? whole + 1 : whole;
    }

    /**
     * Seed for the layer level's feature random, derived from a feature content seed.
     */
    static long cubeLevelRandomSeed(long contentSeed) {
        // The salt makes the layer level's seed differ from the content seed for the same
        // placement.
        return RandomSupport.mixStafford13(contentSeed ^ CUBE_LEVEL_RANDOM_SALT);
    }

    /**
     * Seeds the given random with the same value cubeFeatureContentSeed returns for these inputs.
     */
    static void setCubeFeatureContentSeed(WorldgenRandom random, long decorationSeed,
                                          int featureIndex, int stepIndex, BlockPos nativePosition) {
        random.setSeed(cubeFeatureContentSeed(decorationSeed, featureIndex, stepIndex, nativePosition));
    }

    /**
     * Seed for one feature placement, mixed from the decoration seed, the feature and step
     * indices, and the native origin position.
     */
    static long cubeFeatureContentSeed(long decorationSeed, int featureIndex, int stepIndex,
                                       BlockPos nativePosition) {
        // The base combines decoration seed, feature and step, then x, y and z are mixed in one at
        // a time. Swapping two coordinates gives a different seed.
        long seed = decorationSeed + featureIndex + 10000L * stepIndex;
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getX());
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getY());
        seed = RandomSupport.mixStafford13(seed ^ nativePosition.getZ());
        return seed;
    }

    /**
     * Union of the step's feature indices over the possible biomes. It is sorted ascending so
     * features run in the step's sorted order whatever the biome iteration order.
     */
    private static int[] possibleFeatureIndices(LayerDecorationState layerState, int stepIndex) {
        FeatureSorter.StepFeatureData stepData = layerState.features().get(stepIndex);
        IntSet set = new IntArraySet();
        for (Holder<Biome> biome : layerState.possibleBiomes()) {
            BiomeGenerationSettings settings = layerState.level().generator().getBiomeGenerationSettings(biome);
            List<HolderSet<PlacedFeature>> featuresInBiome = settings.features();
            if (stepIndex < featuresInBiome.size()) {
                featuresInBiome.get(stepIndex).stream()
                        .map(Holder::value)
                        .forEach(feature -> set.add(stepData.indexMapping().applyAsInt(feature)));
            }
        }
        int[] indices = set.toIntArray();
        java.util.Arrays.sort(indices);
        return indices;
    }

    /**
     * Unlike the region form, this collects every section of the 3x3 chunks from the layer level.
     * The caller then narrows the set to the layer's biome source.
     */
    private static Set<Holder<Biome>> collectPossibleBiomes(LayerWorldGenLevel level, ChunkPos center) {
        ObjectArraySet<Holder<Biome>> set = new ObjectArraySet<>();
        for (int z = center.z() - 1; z <= center.z() + 1; z++) {
            for (int x = center.x() - 1; x <= center.x() + 1; x++) {
                ChunkAccess chunk = level.getChunk(x, z);
                for (LevelChunkSection section : chunk.getSections()) {
                    section.getBiomes().getAll(set::add);
                }
            }
        }
        return set;
    }

    /**
     * Excludes the layer's bottom row and ends at its generated top. Structure writes stay inside
     * the layer's generated rows.
     */
    private static BoundingBox getWritableArea(ChunkAccess chunk, Layer layer) {
        ChunkPos pos = chunk.getPos();
        return new BoundingBox(
                pos.getMinBlockX(),
                layer.minY() + 1,
                pos.getMinBlockZ(),
                pos.getMaxBlockX(),
                generationMaxY(layer),
                pos.getMaxBlockZ()
        );
    }

    private static int generationMaxY(Layer layer) {
        // Inclusive top of generated rows. For example, minY 0 with generation height 384 gives
        // 383. This can differ from maxY, which bounds contains.
        return layer.minY() + layer.generationHeight() - 1;
    }

    private record LayerDecorationState(LayerWorldGenLevel level,
                                        LayerStructureGenerator structureGenerator,
                                        List<FeatureSorter.StepFeatureData> features,
                                        Set<Holder<Biome>> possibleBiomes,
                                        WorldgenRandom random,
                                        long decorationSeed) {
    }

    /**
     * Resolves the inherited spawn list first, then applies the rules of the layer at the
     * position's Y.
     */
    @Override
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(final Holder<Biome> biome, final StructureManager structureManager, final MobCategory mobCategory, final BlockPos pos) {
        WeightedList<MobSpawnSettings.SpawnerData> inherited = super.getMobsAt(biome, structureManager, mobCategory, pos);
        return filterLayerMobsAt(inherited, mobCategory, pos);
    }

    /**
     * Applies the spawning rules of the layer at {@code pos} to an already resolved spawn list.
     * Positions outside every layer keep the inherited list.
     */
    public WeightedList<MobSpawnSettings.SpawnerData> filterLayerMobsAt(
            WeightedList<MobSpawnSettings.SpawnerData> inherited,
            MobCategory mobCategory,
            BlockPos pos
    ) {
        // Positions in gaps between layers keep the inherited list unchanged.
        OptionalInt layerIndex = layerIndexAt(pos.getY());
        if (layerIndex.isEmpty()) {
            return inherited;
        }
        LayerRules.Spawning rules = layers.get(layerIndex.getAsInt()).rules().spawning();
        return applySpawnRules(inherited, rules, mobCategory);
    }

    /**
     * Whether fortress mobs may spawn at {@code blockY}: the layer there must use original mobs
     * and be able to generate the fortress.
     */
    public boolean allowsNetherFortressSpawnsAt(int blockY, Structure fortress) {
        // Positions outside every layer never allow fortress spawns. Inside a layer, both the
        // original-mob rule and the structure check must pass.
        Objects.requireNonNull(fortress, "fortress");
        OptionalInt layerIndex = layerIndexAt(blockY);
        if (layerIndex.isEmpty()) {
            return false;
        }
        Layer layer = layers.get(layerIndex.getAsInt());
        return layer.rules().spawning().usesOriginalMobs()
                && layerCanGenerate(fortress, BuiltinStructures.FORTRESS.identifier(), layer);
    }

    private static WeightedList<MobSpawnSettings.SpawnerData> applySpawnRules(
            WeightedList<MobSpawnSettings.SpawnerData> inherited,
            LayerRules.Spawning rules,
            MobCategory mobCategory
    ) {
        // A disabled layer spawns nothing, even from additions. Otherwise inherited entries are
        // kept only under original-mob rules, rescaled per type. Additions of the requested
        // category and an allowed type follow. Entries whose scaled weight is not positive are
        // dropped.
        if (!rules.enabled()) {
            return WeightedList.of();
        }
        WeightedList.Builder<MobSpawnSettings.SpawnerData> result = WeightedList.builder();
        if (rules.usesOriginalMobs()) {
            for (Weighted<MobSpawnSettings.SpawnerData> entry : inherited.unwrap()) {
                MobSpawnSettings.SpawnerData data = entry.value();
                int weight = scaledWeight(entry.weight(), rules.weightMultiplier(data.type()));
                if (weight > 0) {
                    result.add(data, weight);
                }
            }
        }
        for (LayerRules.SpawnAddition addition : rules.additions()) {
            if (addition.category() == mobCategory && rules.allows(addition.entityType())) {
                int weight = scaledWeight(addition.weight(), rules.weightMultiplier(addition.entityType()));
                if (weight > 0) {
                    result.add(new MobSpawnSettings.SpawnerData(addition.entityType(),
                            addition.minCount(), addition.maxCount()), weight);
                }
            }
        }
        return result.build();
    }

    /**
     * Returns a direct copy of the biome whose creature spawns are replaced by the filtered
     * list, keeping the original creature generation probability.
     */
    private static Holder<Biome> withChunkGenerationMobs(
            Holder<Biome> source,
            WeightedList<MobSpawnSettings.SpawnerData> creatures
    ) {
        // Keeps only the creature category and the original creature probability. Downfall is set
        // to 0, and the other biome properties are copied from the source.
        MobSpawnSettings original = source.value().getMobSettings();
        MobSpawnSettings.Builder spawns = new MobSpawnSettings.Builder()
                .creatureGenerationProbability(original.getCreatureProbability());
        for (Weighted<MobSpawnSettings.SpawnerData> entry : creatures.unwrap()) {
            spawns.addSpawn(MobCategory.CREATURE, entry.weight(), entry.value());
        }
        Biome replacement = new Biome.BiomeBuilder()
                .hasPrecipitation(source.value().hasPrecipitation())
                .temperature(source.value().getBaseTemperature())
                .downfall(0.0F)
                .putAttributes(source.value().getAttributes())
                .specialEffects(source.value().getSpecialEffects())
                .generationSettings(source.value().getGenerationSettings())
                .mobSpawnSettings(spawns.build())
                .build();
        return Holder.direct(replacement);
    }

    private static int scaledWeight(int weight, double multiplier) {
        // Math.round rounds halves up; for example, weight 10 times 0.25 gives 3, and times 0.04
        // gives 0, which callers drop. Results at or above the int maximum are capped there.
        long scaled = Math.round(weight * multiplier);
        return scaled >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
    }

    /**
     * Runs vanilla's chunk-generation creature spawning for each selected layer's view,
     * using the layer-filtered creature list.
     */
    public void spawnOriginalMobs(WorldGenRegion region) {
        // Runs once per selected layer with spawning enabled and supported settings. The biome is
        // sampled at the centre column's top in the layer level and its creature list is filtered
        // by the layer's rules. Layers whose filtered list is empty are skipped. The finally block
        // records how many layers spawned, even on failure.
        int[] selected = selectedLayerIndices();
        if (selected.length == 0) {
            return;
        }

        long mobsStarted = Mc3Profiling.begin();
        int spawnedLayers = 0;
        ChunkPos center = region.getCenter();
        LayerRuntime runtime = layerRuntime();
        RandomState fallbackState = region.getLevel().getChunkSource().randomState();
        PalettedContainerFactory factory = requireContainerFactory();
        try {
            for (int i : selected) {
                Layer layer = layers.get(i);
                LayerRules.Spawning rules = layer.rules().spawning();
                if (!rules.enabled() || !supportsOriginalMobSpawning(layer)) {
                    continue;
                }
                try (LayerWorldGenLevel layerLevel = new LayerWorldGenLevel(
                        region,
                        layer,
                        runtime.generationAccessors().get(i),
                        runtime.delegates().get(i),
                        randomStateFor(i, fallbackState),
                        factory
                )) {
                    Holder<Biome> biome = layerLevel.getBiome(center.getWorldPosition().atY(layerLevel.getMaxY()));
                    WeightedList<MobSpawnSettings.SpawnerData> creatures = applySpawnRules(
                            biome.value().getMobSettings().getMobs(MobCategory.CREATURE),
                            rules,
                            MobCategory.CREATURE
                    );
                    if (creatures.isEmpty()) {
                        continue;
                    }
                    // The unique starting seed is replaced by the decoration seed. The layer index
                    // is used as the feature index, so each layer gets its own deterministic
                    // sequence.
                    WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
                    long decorationSeed = random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
                    random.setFeatureSeed(decorationSeed, i, 0);
                    layerLevel.reseedFeatureRandom(decorationSeed + i);
                    NaturalSpawner.spawnMobsForChunkGeneration(
                            layerLevel,
                            withChunkGenerationMobs(biome, creatures),
                            center,
                            random
                    );
                    spawnedLayers++;
                }
            }
        } finally {
            Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_ORIGINAL_MOBS, mobsStarted, spawnedLayers, center);
        }
    }

    private static boolean supportsOriginalMobSpawning(Layer layer) {
        // Mob generation must not be disabled, and the settings must be one of the listed presets;
        // custom settings never use this path.
        if (layer.settings().value().disableMobGeneration()) {
            return false;
        }
        // Only the vanilla noise settings are supported.
        return layer.settings().is(NoiseGeneratorSettings.OVERWORLD)
                || layer.settings().is(NoiseGeneratorSettings.LARGE_BIOMES)
                || layer.settings().is(NoiseGeneratorSettings.AMPLIFIED)
                || layer.settings().is(NoiseGeneratorSettings.END)
                || layer.settings().is(NoiseGeneratorSettings.CAVES)
                || layer.settings().is(NoiseGeneratorSettings.FLOATING_ISLANDS);
    }

    @Override
    public int getGenDepth() {
        // Covers the first layer's bottom to the last layer's top, gaps included, relying on the
        // ascending order.
        return layers.getLast().maxY() - layers.getFirst().minY() + 1;
    }

    @Override
    public int getMinY() {
        return layers.getFirst().minY();
    }

    /**
     * The primary layer's sea level, translated to world Y by the layer's shift.
     */
    @Override
    public int getSeaLevel() {
        // Example: native sea level 63 in a primary layer with shift 320 gives world 383.
        Layer primary = primaryLayer();
        return primary.settings().value().seaLevel() + primary.shift();
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // Ignores the accessor and always uses the translated primary sea level.
        return getSeaLevel();
    }

    /**
     * Caps spawn searches at the top of the primary layer.
     */
    public int capSpawnSearchTop(int topY) {
        // Spawn searches above the primary layer's top are clamped to it.
        return Math.min(topY, primaryLayer().maxY());
    }

    /**
     * Returns one layer's noise-based ocean floor height at a column, translated to world Y.
     */
    public int spawnDiagnosticNoiseTop(int layerIndex, int x, int z, RandomState randomState) {
        // X and Z pass through unchanged; only the height is shifted, because layers translate
        // vertically only.
        LayerRuntime runtime = layerRuntime();
        int nativeTop = runtime.delegates().get(layerIndex).getBaseHeight(
                x,
                z,
                Heightmap.Types.OCEAN_FLOOR,
                runtime.generationAccessors().get(layerIndex),
                randomStateFor(layerIndex, randomState)
        );
        return nativeTop + layers.get(layerIndex).shift();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Only the primary layer answers, using its own generation accessor instead of the one
        // passed in, then shifted to world Y.
        int index = primaryIndex;
        LayerRuntime runtime = layerRuntime();
        int nativeHeight = runtime.delegates().get(index).getBaseHeight(
                x, z, type, runtime.generationAccessors().get(index), randomStateFor(index, randomState));
        return nativeHeight + layers.get(index).shift();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Reads generationHeight blocks from the primary layer's native column and returns a
        // column whose bottom is shifted to world Y. For example, generation min Y -64 with shift
        // 320 starts at 256.
        int index = primaryIndex;
        Layer layer = layers.get(index);
        LayerRuntime runtime = layerRuntime();
        NoiseColumn nativeColumn = runtime.delegates().get(index).getBaseColumn(
                x, z, runtime.generationAccessors().get(index), randomStateFor(index, randomState));
        int height = layer.generationHeight();
        BlockState[] states = new BlockState[height];
        int generatorMinY = layer.generationMinY();
        for (int i = 0; i < height; i++) {
            states[i] = nativeColumn.getBlock(generatorMinY + i);
        }
        return new NoiseColumn(generatorMinY + layer.shift(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
        // Shows the layer at the feet, or the nearest one in a gap, and passes the feet position
        // translated into native Y to the delegate.
        int index = layerIndexAtOrNearest(feetPos.getY());
        Layer layer = layers.get(index);
        String settingsName = layer.settings().unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("<custom>");
        result.add("MC3 current biome band " + index + (index == primaryIndex ? " (primary)" : "")
                + ": " + settingsName + " y " + layer.minY() + ".." + layer.maxY());
        layerRuntime().delegates().get(index).addDebugScreenInfo(
                result, randomStateFor(index, randomState), feetPos.offset(0, -layer.shift(), 0));
    }

    public int layerIndexAtOrNearest(int blockY) {
        // Returns the containing layer if any, otherwise the closest one. For example, with layers
        // 0..99 and 200..299, Y 150 is 51 from the first and 50 from the second, giving 1. Ties
        // keep the earlier layer.
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer.contains(blockY)) {
                return i;
            }
            int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
