/*
 * Wraps the layer's biome source as a serializable BiomeSource whose codec stores only the layer;
 * possible biomes and noise biome queries all go to that inner source.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** One layer's biomes in layer-native (generator) quart coordinates, folding a repeated band. */
public final class LayerBiomeSource extends BiomeSource {
    private static final MapCodec<LayerBiomeSource> CODEC = Layer.CODEC.fieldOf("layer")
            .xmap(LayerBiomeSource::new, source -> source.layer);

    private final Layer layer;

    public LayerBiomeSource(Layer layer) {
        this.layer = layer;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return layer.biomeSource().possibleBiomes().stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Quart Y is widened to block Y, folded by repeatBandY, then narrowed back, so quart 10
        // becomes block 40 before folding; layers without a repeated band pass Y through
        // unchanged.
        int nativeY = layer.repeatsNativeBand() ? QuartPos.fromBlock(layer.repeatBandY(QuartPos.toBlock(y))) : y;
        return layer.biomeSource().getNoiseBiome(x, nativeY, z, sampler);
    }
}
