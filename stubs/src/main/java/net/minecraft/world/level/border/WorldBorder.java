// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (not served): plain, a static square border.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Centre and size are fixed here, while Minecraft's border can be moved and resized at run time.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = MAX_SIZE;
    private final int absoluteMaxSize = 29999984;

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, absoluteMaxSize);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, absoluteMaxSize);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }
}
