// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSources (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;

public final class BiomeSources {
    private BiomeSources() {
    }

    public static MapCodec<? extends BiomeSource> bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
        // Minecraft registers multi_noise and the_end too.
        Registry.register(registry, "fixed", FixedBiomeSource.CODEC);
        return Registry.register(registry, "checkerboard", CheckerboardColumnBiomeSource.CODEC);
    }
}
