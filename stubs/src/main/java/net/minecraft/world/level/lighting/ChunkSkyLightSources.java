// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources (not served): plain, only what mc3 calls.
package net.minecraft.world.level.lighting;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column, the lowest Y that still sees the sky (one above the highest block that stops sky light). */
public final class ChunkSkyLightSources {
    private final int minY;
    private final int[] lowestSourceY = new int[256];

    public ChunkSkyLightSources(LevelHeightAccessor level) {
        this.minY = level.getMinY();
        Arrays.fill(lowestSourceY, minY);
    }

    public void fillFrom(ChunkAccess chunk) {
        Arrays.fill(lowestSourceY, minY);
        int top = chunk.getHighestFilledSectionIndex();
        if (top < 0) return;
        int topY = (chunk.getSectionYFromSectionIndex(top) << 4) + 15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) lowestSourceY[x + z * 16] = scanDown(chunk, pos, x, topY, z);
        }
    }

    private int scanDown(BlockGetter level, BlockPos.MutableBlockPos pos, int x, int fromY, int z) {
        for (int y = fromY; y >= minY; y--) {
            // This stub stops at the first block that does not pass sky light down, judging each
            // block alone, while Minecraft tests each vertically adjacent pair of blocks for light
            // blocking and occluding faces.
            if (!level.getBlockState(pos.set(x, y, z)).propagatesSkylightDown()) return y + 1;
        }
        return minY;
    }

    /** Local x/z; returns whether the column's source changed. */
    public boolean update(BlockGetter level, int x, int y, int z) {
        int index = (x & 15) + (z & 15) * 16;
        int lowest = lowestSourceY[index];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (y >= lowest) {
            if (level.getBlockState(pos.set(x, y, z)).propagatesSkylightDown()) return false;
            lowestSourceY[index] = y + 1;
            return true;
        }
        if (y != lowest - 1) return false;
        lowestSourceY[index] = scanDown(level, pos, x, y, z);
        return lowestSourceY[index] != lowest;
    }

    public int getLowestSourceY(int x, int z) {
        return lowestSourceY[(x & 15) + (z & 15) * 16];
    }
}
