package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.core.BlockPos;

/** A block position split into its cube and the cube-local cell. */
public record CubeBlockAddress(CubePos cubePos, int localX, int localY, int localZ) {

    /** Whether every coordinate lies in the legal range -30,000,000..29,999,999. */
    public static boolean isLegal(BlockPos position) {
        // Arithmetic shift floors negatives, so block -1 maps to cube -1 rather than 0.
        return CubePos.isInBounds(position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4);
    }

    public static CubeBlockAddress of(BlockPos position) {
        int x = position.getX();
        int y = position.getY();
        int z = position.getZ();
        // Masking gives 0..15 even for negatives, so block -1 is cell 15 of cube -1.
        return new CubeBlockAddress(CubePos.ofBlock(x, y, z), x & 15, y & 15, z & 15);
    }
}
