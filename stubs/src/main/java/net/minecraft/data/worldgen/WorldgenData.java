// Stand-in for Minecraft's data-driven worldgen registries (vanilla loads them from data packs; not served): plain, only what mc3 calls.
package net.minecraft.data.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * The worldgen registries a server puts into its RegistryAccess: biomes {@code minecraft:plains} and
 * {@code minecraft:desert}, noise settings {@code minecraft:overworld}, the feature {@code minecraft:stand_in_tree}
 * (configured and placed, in both biomes), the structure {@code minecraft:stand_in_tower} (desert only) with its
 * structure set, and empty noise and configured carver registries. One shared instance per JVM.
 */
public final class WorldgenData {
    /** Blocks in the stand-in tree's trunk and in the tower. */
    private static final int TREE_HEIGHT = 20;
    private static final int TOWER_HEIGHT = 20;
    private static volatile List<Registry<?>> registries;

    private WorldgenData() {
    }

    public static List<Registry<?>> registries() {
        List<Registry<?>> built = registries;
        if (built == null) {
            synchronized (WorldgenData.class) {
                built = registries;
                if (built == null) {
                    built = build();
                    registries = built;
                }
            }
        }
        return built;
    }

    private static List<Registry<?>> build() {
        MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        MappedRegistry<PlacedFeature> placedFeatures = new MappedRegistry<>(Registries.PLACED_FEATURE);
        Identifier treeId = Identifier.withDefaultNamespace("stand_in_tree");
        Holder<ConfiguredFeature<?, ?>> configuredTree = configuredFeatures.register(
                ResourceKey.create(Registries.CONFIGURED_FEATURE, treeId),
                new ConfiguredFeature<>(new TreeFeature(), TREE_HEIGHT), RegistrationInfo.BUILT_IN);
        Holder<PlacedFeature> tree = placedFeatures.register(ResourceKey.create(Registries.PLACED_FEATURE, treeId),
                new PlacedFeature(configuredTree, List.of(new CornerSurfacePlacement())), RegistrationInfo.BUILT_IN);
        // Vanilla plains and desert list many placed features across their generation steps; here
        // every step is an empty set except vegetal decoration, which holds only the tree.
        List<HolderSet<PlacedFeature>> features =
                new ArrayList<>(Collections.nCopies(GenerationStep.Decoration.values().length, HolderSet.empty()));
        features.set(GenerationStep.Decoration.VEGETAL_DECORATION.ordinal(), HolderSet.direct(tree));
        BiomeGenerationSettings generation = new BiomeGenerationSettings(HolderSet.empty(), features);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        // Vanilla plains also spawn other mobs, among them horses, donkeys, creepers, spiders and
        // endermen, which this list leaves out; the weights kept here match vanilla's.
        Registry.register(biomes, Biomes.PLAINS, new Biome.BiomeBuilder().temperature(0.8F).downfall(0.4F)
                .generationSettings(generation)
                .mobSpawnSettings(new MobSpawnSettings.Builder()
                        .addSpawn(MobCategory.CREATURE, 12, new MobSpawnSettings.SpawnerData(EntityType.SHEEP, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 10, new MobSpawnSettings.SpawnerData(EntityType.PIG, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 10, new MobSpawnSettings.SpawnerData(EntityType.CHICKEN, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 8, new MobSpawnSettings.SpawnerData(EntityType.COW, 4, 4))
                        .addSpawn(MobCategory.MONSTER, 95, new MobSpawnSettings.SpawnerData(EntityType.ZOMBIE, 4, 4))
                        .addSpawn(MobCategory.MONSTER, 100, new MobSpawnSettings.SpawnerData(EntityType.SKELETON, 4, 4))
                        .build())
                .build());
        // Vanilla desert spawns rabbits, husks and other mobs; this desert is given no spawn
        // settings and shares the plains feature list.
        Holder<Biome> desert = biomes.register(Biomes.DESERT, new Biome.BiomeBuilder().hasPrecipitation(false)
                .temperature(2.0F).downfall(0.0F).generationSettings(generation).build(), RegistrationInfo.BUILT_IN);
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        Registry.register(noiseSettings, NoiseGeneratorSettings.OVERWORLD, NoiseGeneratorSettings.overworld());
        Identifier towerId = Identifier.withDefaultNamespace("stand_in_tower");
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        Holder<Structure> tower = structures.register(ResourceKey.create(Registries.STRUCTURE, towerId),
                new TowerStructure(HolderSet.direct(desert)), RegistrationInfo.BUILT_IN);
        MappedRegistry<StructureSet> structureSets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        Registry.register(structureSets, towerId, new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(tower, 1)), new GridPlacement()));
        return List.of(biomes, noiseSettings, new MappedRegistry<>(Registries.NOISE), structures, structureSets,
                placedFeatures, configuredFeatures, new MappedRegistry<>(Registries.CONFIGURED_CARVER));
    }

    /** A trunk of oak logs {@code height} blocks tall from {@code origin} up, under a 3x3 layer of oak leaves. */
    private static final class TreeFeature extends Feature<Integer> {
        @Override
        public boolean place(Integer height, WorldGenLevel level, ChunkGenerator generator, RandomSource random,
                             BlockPos origin) {
            for (int dy = 0; dy < height; dy++) {
                level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.setBlock(origin.offset(dx, height, dz), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            return true;
        }
    }

    /** The chunk's local column 15, 15, on top of the {@code WORLD_SURFACE_WG} heightmap. */
    private static final class CornerSurfacePlacement extends PlacementModifier {
        @Override
        public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin) {
            int x = origin.getX() + 15;
            int z = origin.getZ() + 15;
            return Stream.of(new BlockPos(x, context.getLevel().getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), z));
        }
    }

    /** Starts in the chunks whose x and z are both multiples of 4. */
    private static final class GridPlacement extends StructurePlacement {
        @Override
        protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
            return Math.floorMod(chunkX, 4) == 0 && Math.floorMod(chunkZ, 4) == 0;
        }
    }

    /** A 3x3 cobblestone tower standing on the surface, centred on the start chunk's block (0, 0). */
    private static final class TowerStructure extends Structure {
        private TowerStructure(HolderSet<Biome> biomes) {
            super(biomes, GenerationStep.Decoration.SURFACE_STRUCTURES);
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            int x = context.chunkPos().getMinBlockX();
            int z = context.chunkPos().getMinBlockZ();
            int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            BoundingBox box = new BoundingBox(x - 1, y, z - 1, x + 1, y + TOWER_HEIGHT - 1, z + 1);
            return Optional.of(new GenerationStub(new BlockPos(x, y, z), pieces -> pieces.add(new SolidPiece(box))));
        }
    }

    /** Fills its bounding box with cobblestone, the part inside the chunk's {@code box} only. */
    private static final class SolidPiece extends StructurePiece {
        private SolidPiece(BoundingBox boundingBox) {
            super(boundingBox);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos referencePos) {
            for (int x = boundingBox.minX(); x <= boundingBox.maxX(); x++) {
                for (int z = boundingBox.minZ(); z <= boundingBox.maxZ(); z++) {
                    for (int y = boundingBox.minY(); y <= boundingBox.maxY(); y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (box.isInside(pos)) {
                            level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /** Holders of one of these registries, written as their id. */
    @SuppressWarnings("unchecked")
    public static <T> Codec<Holder<T>> holderCodec(ResourceKey<? extends Registry<T>> registryKey) {
        return Identifier.CODEC.flatXmap(id -> {
            for (Registry<?> registry : registries()) {
                if (registry.key().equals(registryKey)) {
                    return ((Registry<T>) registry).get(id).<DataResult<Holder<T>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown " + registryKey.identifier() + " entry: " + id));
                }
            }
            return DataResult.error(() -> "Unknown registry: " + registryKey.identifier());
        }, holder -> holder.unwrapKey().map(key -> DataResult.success(key.identifier()))
                .orElseGet(() -> DataResult.error(() -> "Unregistered " + registryKey.identifier() + " holder")));
    }
}
