// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

/**
 * Only options here; Minecraft's record also holds the dimensions.
 */
public record WorldGenSettings(WorldOptions options) {
}
