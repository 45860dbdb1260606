// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

/** No old-chunk blending in the stand-in: every region gets the shared empty blender. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    public static Blender of(WorldGenRegion region) {
        return EMPTY;
    }
}
