// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerators (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class ChunkGenerators {
    private ChunkGenerators() {
    }

    public static MapCodec<? extends ChunkGenerator> bootstrap(Registry<MapCodec<? extends ChunkGenerator>> registry) {
        // Minecraft also registers flat and debug generators here.
        return Registry.register(registry, "noise", NoiseBasedChunkGenerator.CODEC);
    }
}
