// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatchStable(BiomeSource::codec, Function.identity());
    private volatile Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = possibleBiomes;
        if (biomes == null) {
            // Iteration order is unspecified here; Minecraft's set keeps first-seen order.
            biomes = collectPossibleBiomes().distinct().collect(Collectors.toUnmodifiableSet());
            possibleBiomes = biomes;
        }
        return biomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
