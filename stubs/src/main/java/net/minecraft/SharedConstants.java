// Stand-in for Minecraft's net.minecraft.SharedConstants (not served): plain, only what mc3 and the stand-in server read.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int WORLD_RESOLUTION = 16;
    public static final boolean DEBUG_DISABLE_SURFACE = false;
    public static final boolean DEBUG_DISABLE_CARVERS = false;
    public static final boolean DEBUG_DISABLE_STRUCTURES = false;
    public static final boolean DEBUG_FEATURE_COUNT = false;
    public static final boolean DEBUG_VOID_TERRAIN = false;

    private SharedConstants() {
    }

    public static boolean debugVoidTerrain(ChunkPos pos) {
        return DEBUG_VOID_TERRAIN && pos.x() >= 0 && pos.z() >= 0;
    }
}
