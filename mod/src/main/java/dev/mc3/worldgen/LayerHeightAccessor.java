package dev.mc3.worldgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** A vertical span {@code minY .. minY + height - 1}; {@link #getMaxY()} is inclusive. */
public record LayerHeightAccessor(int minY, int height) implements LevelHeightAccessor {
    /**
     * Example: minY -64 with height 384 spans -64 .. 319, so getMaxY() is 319.
     */
    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
