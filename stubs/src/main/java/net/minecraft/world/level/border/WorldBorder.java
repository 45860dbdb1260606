// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (not served): plain, a static square border.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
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

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ())
                && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }
}
