// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static final NoiseSettings OVERWORLD_NOISE_SETTINGS = create(-64, 384, 1, 2);

    public static NoiseSettings create(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        // Checks only the multiples of 16; Minecraft also rejects a range whose top passes the
        // dimension Y limit.
        if ((minY & 15) != 0 || (height & 15) != 0) {
            throw new IllegalStateException("min_y and height have to be multiples of 16");
        }
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }

    public int getCellHeight() {
        return noiseSizeVertical << 2;
    }

    public int getCellWidth() {
        return noiseSizeHorizontal << 2;
    }

    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
        int min = Math.max(minY, heightAccessor.getMinY());
        int max = Math.min(minY + height, heightAccessor.getMaxY() + 1);
        return new NoiseSettings(min, Math.max(0, max - min), noiseSizeHorizontal, noiseSizeVertical);
    }
}
