// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int MAX_LEVEL = 44;

    private ChunkLevel() {
    }

    /**
     * Uses the distance in status order, not the generation dependency radius that Minecraft's
     * version uses.
     */
    public static int byStatus(ChunkStatus status) {
        return FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex();
    }

    public static boolean isLoaded(int level) {
        return level <= MAX_LEVEL;
    }

    public static boolean isFull(int level) {
        return level <= FULL_CHUNK_LEVEL;
    }

    public static boolean isBlockTicking(int level) {
        return level <= BLOCK_TICKING_LEVEL;
    }

    public static boolean isEntityTicking(int level) {
        return level <= ENTITY_TICKING_LEVEL;
    }
}
