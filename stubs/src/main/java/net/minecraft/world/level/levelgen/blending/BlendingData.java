// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.BlendingData (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.blending;

/**
 * Empty, unlike Minecraft's, which carries old-chunk data.
 */
public class BlendingData {
}
