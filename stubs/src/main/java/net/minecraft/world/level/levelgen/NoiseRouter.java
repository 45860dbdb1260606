// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

/** The stand-in terrain uses no density functions, so the router carries nothing. */
public record NoiseRouter() {
}
