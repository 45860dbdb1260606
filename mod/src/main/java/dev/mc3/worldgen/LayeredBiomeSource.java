package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The biomes of a layer stack in world quart coordinates: a position takes the biome of the layer
 * covering its Y (the nearest layer in a gap), looked up in that layer's native coordinates with
 * that layer's own climate sampler.
 */
public final class LayeredBiomeSource extends BiomeSource {
    private static final MapCodec<LayeredBiomeSource> CODEC = Layer.STACK_CODEC.fieldOf("layers")
            .xmap(LayeredBiomeSource::new, source -> source.layers);

    private final List<Layer> layers;
    private final List<LayerBiomeSource> layerSources;
    /**
     * Empty until setLayerSamplers runs. The field is volatile, so lookups on other threads see
     * the list once it is published.
     */
    private volatile List<Climate.Sampler> layerSamplers = List.of();

    public LayeredBiomeSource(List<Layer> layers) {
        this.layers = List.copyOf(layers);
        this.layerSources = this.layers.stream().map(LayerBiomeSource::new).toList();
    }

    /** One sampler per layer, in layer order; until set, lookups use the sampler they are given. */
    void setLayerSamplers(List<Climate.Sampler> samplers) {
        if (samplers.size() != layers.size()) {
            throw new IllegalArgumentException("Expected " + layers.size() + " layer samplers, got " + samplers.size());
        }
        this.layerSamplers = List.copyOf(samplers);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return layerSources.stream().flatMap(source -> source.possibleBiomes().stream());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Picks the layer from the bottom block of the quart. A Y in a gap goes to the nearest
        // layer, and on a tie to the lower index.
        int index = layerIndexAtOrNearest(QuartPos.toBlock(y));
        // Read once, so the emptiness check and the indexed lookup see the same list.
        List<Climate.Sampler> samplers = layerSamplers;
        Layer layer = layers.get(index);
        // The block shift becomes quarts with floorDiv, which rounds down for negative shifts: -6
        // gives -2 quarts, so the query moves up two quarts.
        return layerSources.get(index).getNoiseBiome(x, y - Math.floorDiv(layer.shift(), 4), z,
                samplers.isEmpty() ? sampler : samplers.get(index));
    }

    private int layerIndexAtOrNearest(int blockY) {
        int nearest = 0;
        long nearestDistance = Long.MAX_VALUE;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (layer.contains(blockY)) {
                return i;
            }
            // Computed in long so that spans near the int limits cannot overflow the distance.
            long distance = blockY < layer.minY() ? (long) layer.minY() - blockY : (long) blockY - layer.maxY();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
