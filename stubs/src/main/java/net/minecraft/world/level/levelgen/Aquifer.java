// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Aquifer (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

/** The stand-in has no aquifers: fluid is the default fluid up to sea level. */
public interface Aquifer {
}
