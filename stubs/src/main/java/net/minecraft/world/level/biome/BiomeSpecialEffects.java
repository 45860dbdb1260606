// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSpecialEffects (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

public record BiomeSpecialEffects(int waterColor) {
}
