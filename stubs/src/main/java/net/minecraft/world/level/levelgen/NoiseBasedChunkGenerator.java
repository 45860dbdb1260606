// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Plain terrain: the default block up to a smooth per-seed height near sea level, the default fluid up to sea level,
 * inside the noise settings' range clamped to the chunk's own height accessor. Surface rules then dress the top.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(g -> g.settings)
    ).apply(i, NoiseBasedChunkGenerator::new));
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    private BlockState stateAt(int y, int surfaceY) {
        NoiseGeneratorSettings s = settings.value();
        return y <= surfaceY ? s.defaultBlock() : y <= s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Fills on the calling thread and returns an already completed future, where Minecraft runs
     * the fill on a background executor and shapes terrain from density functions and aquifers.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings range = s.noiseSettings().clampToHeightAccessor(chunk);
        chunk.getOrCreateNoiseChunk(c -> new NoiseChunk());
        if (range.height() <= 0) {
            return CompletableFuture.completedFuture(chunk);
        }
        int minY = range.minY();
        int maxY = range.minY() + range.height() - 1;
        ChunkPos pos = chunk.getPos();
        int[] surface = new int[256];
        for (int i = 0; i < 256; i++) {
            surface[i] = randomState.surfaceY(s.seaLevel(), pos.getMinBlockX() + (i & 15), pos.getMinBlockZ() + (i >> 4));
        }
        for (int sectionY = SectionPos.blockToSectionCoord(minY); sectionY <= SectionPos.blockToSectionCoord(maxY); sectionY++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
            int from = Math.max(minY, SectionPos.sectionToBlockCoord(sectionY));
            int to = Math.min(maxY, SectionPos.sectionToBlockCoord(sectionY) + 15);
            for (int i = 0; i < 256; i++) {
                for (int y = from; y <= to; y++) {
                    BlockState state = stateAt(y, surface[i]);
                    if (!state.isAir()) {
                        section.setBlockState(i & 15, y & 15, i >> 4, state, false);
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        buildSurface(chunk, new WorldGenerationContext(this, region), randomState, structureManager, region.getBiomeManager(),
                Blender.of(region), biomeSource.possibleBiomes());
    }

    /**
     * Applies the surface rule to every default-block position, top-down per column. The column above the chunk is
     * taken from the terrain function, so a chunk cut out of a taller column gets the same surface.
     */
    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
                             StructureManager structureManager, BiomeManager biomeManager, Blender blender,
                             Set<Holder<Biome>> possibleBiomes) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings range = s.noiseSettings().clampToHeightAccessor(chunk);
        if (range.height() <= 0) {
            return;
        }
        int minY = range.minY();
        int maxY = range.minY() + range.height() - 1;
        int noiseTop = s.noiseSettings().minY() + s.noiseSettings().height() - 1;
        ChunkPos pos = chunk.getPos();
        SurfaceRules.Context rules = new SurfaceRules.Context(context, randomState.legacyLevelSeed());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        rules.biome = () -> biomeManager.getBiome(cursor.set(rules.blockX, rules.blockY, rules.blockZ));
        for (int i = 0; i < 256; i++) {
            int x = pos.getMinBlockX() + (i & 15);
            int z = pos.getMinBlockZ() + (i >> 4);
            int surfaceY = randomState.surfaceY(s.seaLevel(), x, z);
            // Kind of the block above: 0 air, 1 fluid, 2 solid; with the run top / fluid surface it belongs to.
            int above = 0;
            int runTop = 0;
            int waterHeight = Integer.MIN_VALUE;
            if (maxY < noiseTop) {
                BlockState overhead = stateAt(maxY + 1, surfaceY);
                if (!overhead.isAir()) {
                    above = overhead == s.defaultBlock() ? 2 : 1;
                    runTop = Math.min(surfaceY, noiseTop);
                    waterHeight = above == 1 ? Math.min(s.seaLevel(), noiseTop) + 1 : Integer.MIN_VALUE;
                }
            }
            for (int y = maxY; y >= minY; y--) {
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                BlockState state = section.getBlockState(i & 15, y & 15, i >> 4);
                if (state.isAir()) {
                    above = 0;
                    waterHeight = Integer.MIN_VALUE;
                    continue;
                }
                if (!state.getFluidState().isEmpty()) {
                    if (above != 1) {
                        waterHeight = y + 1;
                    }
                    above = 1;
                    continue;
                }
                if (above != 2) {
                    runTop = y;
                    if (above == 0) {
                        waterHeight = Integer.MIN_VALUE;
                    }
                }
                above = 2;
                if (state != s.defaultBlock()) {
                    continue;
                }
                rules.blockX = x;
                rules.blockY = y;
                rules.blockZ = z;
                rules.stoneDepthAbove = runTop - y + 1;
                rules.waterHeight = waterHeight;
                BlockState surface = s.surfaceRule().tryApply(rules);
                if (surface != null && surface != state) {
                    section.setBlockState(i & 15, y & 15, i >> 4, surface, false);
                }
            }
        }
    }

    /** The stand-in has no carvers. */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        if (settings.value().disableMobGeneration()) {
            return;
        }
        ChunkPos center = region.getCenter();
        Holder<Biome> biome = region.getBiome(center.getWorldPosition().atY(region.getMaxY()));
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(region, biome, center, random);
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(heightAccessor);
        int surfaceY = randomState.surfaceY(settings.value().seaLevel(), x, z);
        for (int y = range.minY() + range.height() - 1; y >= range.minY(); y--) {
            if (type.isOpaque().test(stateAt(y, surfaceY))) {
                return y + 1;
            }
        }
        return range.minY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(heightAccessor);
        int surfaceY = randomState.surfaceY(settings.value().seaLevel(), x, z);
        BlockState[] column = new BlockState[range.height()];
        for (int i = 0; i < column.length; i++) {
            column[i] = stateAt(range.minY() + i, surfaceY);
        }
        return new NoiseColumn(range.minY(), column);
    }

    /**
     * Adds one terrain-height line, where Minecraft lists the noise router's sampled values at the
     * position.
     */
    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos pos) {
        result.add("Stand-in terrain height: " + randomState.surfaceY(settings.value().seaLevel(), pos.getX(), pos.getZ()));
    }
}
