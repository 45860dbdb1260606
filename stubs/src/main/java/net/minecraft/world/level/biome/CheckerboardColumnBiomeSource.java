// Stand-in for Minecraft's net.minecraft.world.level.biome.CheckerboardColumnBiomeSource (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** Squares of 2^(size+2) blocks cycling through the listed biomes. */
public class CheckerboardColumnBiomeSource extends BiomeSource {
    public static final MapCodec<CheckerboardColumnBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Biome.CODEC.listOf().fieldOf("biomes").forGetter(s -> s.biomes),
            Codec.INT.fieldOf("scale").forGetter(s -> s.size)
    ).apply(i, CheckerboardColumnBiomeSource::new));
    private final List<Holder<Biome>> biomes;
    private final int size;

    public CheckerboardColumnBiomeSource(List<Holder<Biome>> biomes, int size) {
        this.biomes = List.copyOf(biomes);
        this.size = size;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Shifts quart coordinates by scale alone. Minecraft shifts by scale plus 2, so its
        // squares are four times this side.
        return biomes.get(Math.floorMod((x >> size) + (z >> size), biomes.size()));
    }
}
