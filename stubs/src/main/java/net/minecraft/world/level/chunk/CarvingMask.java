// Stand-in for Minecraft's net.minecraft.world.level.chunk.CarvingMask (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** Positions of one chunk already carved, over {@code height} blocks from {@code minY}. */
public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    public void set(int x, int y, int z) {
        mask.set(x & 15 | (z & 15) << 4 | y - minY << 8);
    }

    public boolean get(int x, int y, int z) {
        return mask.get(x & 15 | (z & 15) << 4 | y - minY << 8);
    }
}
