/*
 * Runs vanilla-style carvers over one scratch window without a WorldGenRegion. It scans a 17 by 17
 * square of source chunks centred on the window's chunk and reads each source chunk's carver list
 * from the layer's biome source. For each carver it seeds one shared random and asks whether the
 * carver starts there; each carver that starts carves the window. The carving context, aquifer and
 * mask are built only when the first carver starts, then reused for every later carve. A window
 * with no starting carver never reads its noise chunk.
 */
package dev.mc3.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/**
 * Vanilla {@code NoiseBasedChunkGenerator.applyCarvers} on a terrain-batch scratch window, without a
 * WorldGenRegion: carvers starting within the vanilla 8-chunk radius, taken from the layer's own
 * biomes, carve the window in generator coordinates.
 */
final class CubeCarver {
    /**
     * Chunks searched on each side of the window's own chunk, giving 17 by 17 = 289 source chunks.
     */
    private static final int CARVER_RADIUS = 8;

    private CubeCarver() {
    }

    static void apply(NoiseBasedChunkGenerator delegate, RegistryAccess registryAccess,
                      LayerHeightAccessor generationAccessor, NoiseGeneratorSettings effectiveSettings,
                      RandomState randomState, long worldSeed, long biomeZoomSeed,
                      CubeCarvingProtoChunk scratch) {
        // Carvers receive biomeManager::getBiome, so every biome they look up comes from this
        // layer's biome source, sampler and zoom seed.
        BiomeManager biomeManager = new BiomeManager((x, y, z) -> delegate.getBiomeSource().getNoiseBiome(
                x, y, z, randomState.sampler()), biomeZoomSeed);
        // The starting seed has no effect on results, because setLargeFeatureSeed reseeds the
        // random before every isStartChunk check.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        ChunkPos pos = scratch.getPos();
        Carving carving = null;
        for (int dx = -CARVER_RADIUS; dx <= CARVER_RADIUS; dx++) {
            for (int dz = -CARVER_RADIUS; dz <= CARVER_RADIUS; dz++) {
                ChunkPos source = new ChunkPos(pos.x() + dx, pos.z() + dz);
                // One biome per source chunk, sampled at its minimum block corner at quart Y 0,
                // picks which carvers are tried there, whatever the window's height.
                BiomeGenerationSettings settings = delegate.getBiomeGenerationSettings(
                        delegate.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(source.getMinBlockX()), 0,
                                QuartPos.fromBlock(source.getMinBlockZ()), randomState.sampler()));
                // Position in the biome's carver list, added to worldSeed so carvers of one chunk
                // get different seeds; the third carver uses worldSeed + 2.
                int index = 0;
                for (Holder<ConfiguredWorldCarver<?>> carver : settings.getCarvers()) {
                    random.setLargeFeatureSeed(worldSeed + index, source.x(), source.z());
                    // The same random then goes into carve, so carving continues the sequence that
                    // isStartChunk started.
                    if (carver.value().isStartChunk(random)) {
                        if (carving == null) {
                            carving = Carving.create(delegate, registryAccess, generationAccessor, effectiveSettings,
                                    randomState, scratch);
                        }
                        // The one mask is passed to every carve call across all source chunks.
                        carver.value().carve(carving.context(), scratch, biomeManager::getBiome, random,
                                carving.aquifer(), source, carving.mask());
                    }
                    index++;
                }
            }
        }
    }

    /** What carving needs beyond the scratch, built when the first carver starts. */
    private record Carving(CarvingContext context, Aquifer aquifer, CarvingMask mask) {
        static Carving create(NoiseBasedChunkGenerator delegate, RegistryAccess registryAccess,
                              LayerHeightAccessor generationAccessor, NoiseGeneratorSettings effectiveSettings,
                              RandomState randomState, CubeCarvingProtoChunk scratch) {
            // The factory only runs when the scratch has no noise chunk yet, and it fails, so
            // fillFromNoise must already have run on this scratch.
            NoiseChunk noiseChunk = scratch.getOrCreateNoiseChunk(chunk -> {
                throw new IllegalStateException("Carving a scratch window needs the noise chunk of its fillFromNoise");
            });
            CarvingContext context = new CarvingContext(delegate, registryAccess, generationAccessor, noiseChunk,
                    randomState, effectiveSettings.surfaceRule());
            // The mask spans the whole layer: carvers range over the context's full generation depth.
            return new Carving(context, noiseChunk.aquifer(),
                    new CarvingMask(generationAccessor.getHeight(), generationAccessor.getMinY()));
        }
    }
}
