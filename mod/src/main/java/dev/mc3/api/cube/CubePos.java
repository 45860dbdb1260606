package dev.mc3.api.cube;

import net.minecraft.core.BlockPos;

/**
 * Position of a 16x16x16 cube; its coordinates are section coordinates. Legal cube coordinates are
 * {@value #MIN_COORDINATE}..{@value #MAX_COORDINATE} on every axis (blocks -30,000,000..29,999,999).
 */
public record CubePos(int x, int y, int z) {
    /**
     * Cube bounds times 16 give the block range: -1,875,000 * 16 = -30,000,000 and 1,874,999 * 16
     * + 15 = 29,999,999.
     */
    public static final int MIN_COORDINATE = -1_875_000;
    public static final int MAX_COORDINATE = 1_874_999;

    public static CubePos of(int x, int y, int z) {
        return new CubePos(x, y, z);
    }

    public static CubePos ofBlock(int blockX, int blockY, int blockZ) {
        // Arithmetic shift rounds toward negative infinity: block -1 is in cube -1, and block -16
        // is also in cube -1.
        return new CubePos(blockX >> 4, blockY >> 4, blockZ >> 4);
    }

    public static boolean isCubeCoordinate(int coordinate) {
        return coordinate >= MIN_COORDINATE && coordinate <= MAX_COORDINATE;
    }

    public static boolean isInBounds(int x, int y, int z) {
        return isCubeCoordinate(x) && isCubeCoordinate(y) && isCubeCoordinate(z);
    }

    /** Packs a cube-local cell like vanilla {@code SectionPos.sectionRelativePos}: x, then z, then y. */
    public static short packLocal(int localX, int localY, int localZ) {
        // Masking lets world coordinates be passed directly. For example, (17, 3, -1) packs as
        // 1<<8 | 15<<4 | 3 = 499.
        return (short) ((localX & 15) << 8 | (localZ & 15) << 4 | localY & 15);
    }

    /** The block of this cube at a {@link #packLocal} cell. */
    public BlockPos blockAt(int packedLocal) {
        // Unpacks the layout of packLocal: bits 8..11 are x, 4..7 are z, 0..3 are y.
        return new BlockPos(minBlockX() + (packedLocal >> 8 & 15), minBlockY() + (packedLocal & 15),
                minBlockZ() + (packedLocal >> 4 & 15));
    }

    public int minBlockX() {
        return x << 4;
    }

    public int minBlockY() {
        return y << 4;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public int maxBlockY() {
        return (y << 4) + 15;
    }
}
