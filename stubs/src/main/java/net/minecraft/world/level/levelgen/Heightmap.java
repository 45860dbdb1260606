// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (not served): plain, only what mc3 calls (int per column).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /**
     * Holds one int per column, where Minecraft packs the column heights into a bit storage, so
     * what getRawData and setRawData carry differs from Minecraft's.
     */
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(firstAvailable, chunk.getMinY());
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        if (types.isEmpty()) return;
        Heightmap[] maps = types.stream().map(chunk::getOrCreateHeightmapUnprimed).toArray(Heightmap[]::new);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = chunk.getHighestSectionPosition() + 15;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int pending = maps.length;
                for (Heightmap map : maps) map.setHeight(x, z, chunk.getMinY());
                boolean[] done = new boolean[maps.length];
                for (int y = top; y >= chunk.getMinY() && pending > 0; y--) {
                    BlockState state = chunk.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    for (int i = 0; i < maps.length; i++) {
                        if (!done[i] && maps[i].type.isOpaque().test(state)) {
                            maps[i].setHeight(x, z, y + 1);
                            done[i] = true;
                            pending--;
                        }
                    }
                }
            }
        }
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (type.isOpaque().test(chunk.getBlockState(pos.set(x, below, z)))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinY());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return firstAvailable[x + z * 16];
    }

    public void setHeight(int x, int z, int height) {
        firstAvailable[x + z * 16] = height;
    }

    /** One entry per column (x + z * 16): the first available Y relative to the chunk's minimum Y. */
    public long[] getRawData() {
        // Minecraft returns its packed bit-storage words here, so this array has a different
        // length and layout from real chunk data.
        long[] raw = new long[256];
        for (int i = 0; i < 256; i++) raw[i] = firstAvailable[i] - chunk.getMinY();
        return raw;
    }

    public void setRawData(ChunkAccess chunk, Types type, long[] data) {
        // Copies whatever fits and passes over a length mismatch, where Minecraft warns and primes
        // the heightmap again.
        for (int i = 0; i < 256 && i < data.length; i++) firstAvailable[i] = (int) data[i] + chunk.getMinY();
    }

    public enum Types {
        WORLD_SURFACE_WG(false, state -> !state.isAir()),
        WORLD_SURFACE(true, state -> !state.isAir()),
        OCEAN_FLOOR_WG(false, BlockState::blocksMotion),
        OCEAN_FLOOR(true, BlockState::blocksMotion),
        MOTION_BLOCKING(true, state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(true,
                state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !state.is(Blocks.OAK_LEAVES));

        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> isOpaque;

        Types(boolean keepAfterWorldgen, Predicate<BlockState> isOpaque) {
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.isOpaque = isOpaque;
        }

        public boolean keepAfterWorldgen() {
            return keepAfterWorldgen;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
