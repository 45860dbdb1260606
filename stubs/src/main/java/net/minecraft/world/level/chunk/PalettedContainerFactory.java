// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Supplies empty containers: 16^3 air block states, and 4^3 biomes of plains or, when plains is
 * absent, of the first registered biome.
 */
public record PalettedContainerFactory(BlockState defaultBlockState, Holder<Biome> defaultBiome) {
    public static PalettedContainerFactory create(RegistryAccess registries) {
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        Holder<Biome> plains = biomes.get(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")))
                .orElseGet(() -> biomes.listElements().findFirst().orElseThrow(() -> new IllegalStateException("No biomes registered")));
        return new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), plains);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(4, defaultBlockState);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(2, defaultBiome);
    }
}
