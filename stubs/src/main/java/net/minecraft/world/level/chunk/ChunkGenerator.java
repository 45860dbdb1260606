// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatchStable(ChunkGenerator::codec, Function.identity());
    protected final BiomeSource biomeSource;
    private volatile List<FeatureSorter.StepFeatureData> featuresPerStep;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForNormal(randomState, seed, biomeSource, structureSets);
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        // Biomes are filled on the calling thread and an already completed future is returned,
        // while Minecraft runs this step on a background executor.
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk);

    /** Picks one structure per placed set whose placement selects this chunk and stores its start. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state, StructureManager structureManager,
                                 ChunkAccess chunk, StructureTemplateManager templateManager, ResourceKey<Level> dimension) {
        ChunkPos pos = chunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x(), pos.z())) {
                continue;
            }
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(state.getLevelSeed(), pos.x(), pos.z());
            // Entries are tried in their listed order, so the first valid one always wins;
            // Minecraft draws entries by weight from the seeded random until one is valid.
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                Structure structure = entry.structure().value();
                StructureStart previous = structureManager.getStartForStructure(sectionPos, structure, chunk);
                StructureStart start = structure.generate(entry.structure(), dimension, registryAccess, this, biomeSource,
                        state.randomState(), templateManager, state.getLevelSeed(), pos,
                        previous != null ? previous.getReferences() : 0, chunk, structure.biomes()::contains);
                if (start.isValid()) {
                    structureManager.setStartForStructure(sectionPos, structure, start, chunk);
                    break;
                }
            }
        }
    }

    /** Records in this chunk a reference to every start within 8 chunks whose bounds reach it. */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        SectionPos sectionPos = SectionPos.bottomOf(chunk);
        BoundingBox column = new BoundingBox(pos.getMinBlockX(), chunk.getMinY(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), chunk.getMaxY(), pos.getMaxBlockZ());
        for (int x = pos.x() - 8; x <= pos.x() + 8; x++) {
            for (int z = pos.z() - 8; z <= pos.z() + 8; z++) {
                long sourceKey = ChunkPos.pack(x, z);
                for (StructureStart start : level.getChunk(x, z).getAllStarts().values()) {
                    if (start.isValid() && start.getBoundingBox().intersects(column)) {
                        structureManager.addReferenceForStructure(sectionPos, start.getStructure(), sourceKey, chunk);
                    }
                }
            }
        }
    }

    /** Places structure pieces, then the chunk's biome features, step by step. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        SectionPos sectionPos = SectionPos.of(pos, level.getMinSectionY());
        BlockPos origin = sectionPos.origin();
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        // Only this chunk's own sections are scanned, unlike Minecraft, which also gathers biomes
        // from the eight neighbouring chunks and keeps only those the biome source can produce.
        for (LevelChunkSection section : chunk.getSections()) {
            section.getBiomes().getAll(biomes::add);
        }
        Map<Integer, List<Structure>> structuresByStep = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .listElements().map(Holder.Reference::value)
                .collect(Collectors.groupingBy(structure -> structure.step().ordinal()));
        List<FeatureSorter.StepFeatureData> steps = featuresPerStep();
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        BoundingBox area = new BoundingBox(pos.getMinBlockX(), level.getMinY() + 1, pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        // Minecraft loops over every decoration step; here the count is the larger of the highest
        // structure step plus one and the number of feature steps, so structures up to ordinal 6
        // and 10 feature steps give 10.
        int stepCount = Math.max(structuresByStep.keySet().stream().mapToInt(i -> i + 1).max().orElse(0), steps.size());
        // Exceptions from placement pass out unchanged here; Minecraft wraps them in a crash
        // report that names the feature being placed.
        try {
            for (int step = 0; step < stepCount; step++) {
                int index = 0;
                // No current-generation label is set while structures are placed here, unlike
                // Minecraft, which names the structure.
                if (structureManager.shouldGenerateStructures()) {
                    for (Structure structure : structuresByStep.getOrDefault(step, List.of())) {
                        random.setFeatureSeed(decorationSeed, index++, step);
                        for (StructureStart start : structureManager.startsForStructure(sectionPos, structure)) {
                            start.placeInChunk(level, structureManager, this, random, area, pos);
                        }
                    }
                }
                if (step >= steps.size()) {
                    continue;
                }
                FeatureSorter.StepFeatureData data = steps.get(step);
                IntSet indices = new IntArraySet();
                for (Holder<Biome> biome : biomes) {
                    List<HolderSet<PlacedFeature>> features = getBiomeGenerationSettings(biome).features();
                    if (step < features.size()) {
                        features.get(step).stream().forEach(f -> indices.add(data.indexMapping().applyAsInt(f.value())));
                    }
                }
                int[] sorted = indices.toIntArray();
                java.util.Arrays.sort(sorted);
                for (int featureIndex : sorted) {
                    PlacedFeature feature = data.features().get(featureIndex);
                    random.setFeatureSeed(decorationSeed, featureIndex, step);
                    level.setCurrentlyGenerating(feature::toString);
                    feature.placeWithBiomeCheck(level, this, random, origin);
                }
            }
        } finally {
            level.setCurrentlyGenerating(null);
        }
    }

    private List<FeatureSorter.StepFeatureData> featuresPerStep() {
        List<FeatureSorter.StepFeatureData> steps = featuresPerStep;
        if (steps == null) {
            steps = FeatureSorter.buildFeaturesPerStep(new ArrayList<>(biomeSource.possibleBiomes()),
                    biome -> getBiomeGenerationSettings(biome).features(), true);
            featuresPerStep = steps;
        }
        return steps;
    }

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        return 64;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structureManager,
                                                                MobCategory category, BlockPos pos) {
        return biome.value().getMobSettings().getMobs(category);
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos pos);
}
