// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine (not served): plain light computed on demand from loaded columns.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;
import org.jetbrains.annotations.Nullable;

/**
 * Sky light is 15 above the top opaque block of a column and 0 below it; block light spreads from emitting blocks,
 * losing one level per block and stopped by opaque blocks. Block light layers are cached per section and dropped
 * when a block within reach changes.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine implements AutoCloseable {
    private final ServerLevel level;
    private final Long2ObjectMap<int[]> skyTops = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<DataLayer> blockLayers = new Long2ObjectOpenHashMap<>();
    private final LayerLightEventListener skyListener = new Listener(LightLayer.SKY);
    private final LayerLightEventListener blockListener = new Listener(LightLayer.BLOCK);
    private final SkyLightSectionStorage skyStorage;

    public ThreadedLevelLightEngine(ServerLevel level) {
        this.level = level;
        this.skyStorage = new SkyLightSectionStorage(level.getMinSectionY());
    }

    /** Per column, the section holding its top opaque block: sections above it are open sky. */
    public SkyLightSectionStorage skyStorage() {
        return skyStorage;
    }

    @Override
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? skyListener : blockListener;
    }

    @Override
    public synchronized void checkBlock(BlockPos pos) {
        skyTops.remove(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        int sectionX = pos.getX() >> 4;
        int sectionY = pos.getY() >> 4;
        int sectionZ = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    blockLayers.remove(SectionPos.asLong(sectionX + dx, sectionY + dy, sectionZ + dz));
                    SectionPos section = SectionPos.of(sectionX + dx, sectionY + dy, sectionZ + dz);
                    level.getChunkSource().onLightUpdate(LightLayer.SKY, section);
                    level.getChunkSource().onLightUpdate(LightLayer.BLOCK, section);
                }
            }
        }
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean empty) {
        checkBlock(pos.origin());
    }

    /** A column loaded or unloaded: its sky tops and the block light of its and its neighbours' sections are stale. */
    synchronized void forgetColumn(ChunkPos pos) {
        skyTops.remove(pos.pack());
        blockLayers.keySet().removeIf(section -> Math.abs(SectionPos.x(section) - pos.x()) <= 1
                && Math.abs(SectionPos.z(section) - pos.z()) <= 1);
    }

    @Override
    public boolean hasLightWork() {
        // Always false here, unlike Minecraft's engine, which reports queued propagation. Light is
        // computed lazily when it is read, so there is never pending work, and runLightUpdates
        // does nothing.
        return false;
    }

    @Override
    public int runLightUpdates() {
        return 0;
    }

    @Override
    public void close() {
    }

    private @Nullable LevelChunk column(int chunkX, int chunkZ) {
        return level.getChunkSource().getChunkNow(chunkX, chunkZ);
    }

    private BlockState stateAt(LevelChunk chunk, int x, int y, int z) {
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
        return section.getBlockState(x & 15, y & 15, z & 15);
    }

    private synchronized int skyTop(LevelChunk chunk, int x, int z) {
        int[] tops = skyTops.computeIfAbsent(chunk.getPos().pack(), key -> {
            int[] computed = new int[256];
            for (int i = 0; i < 256; i++) {
                computed[i] = scanTop(chunk, chunk.getPos().getMinBlockX() + (i & 15), chunk.getPos().getMinBlockZ() + (i >> 4));
                if (computed[i] != Integer.MIN_VALUE) {
                    skyStorage.markSectionWithData(SectionPos.asLong(chunk.getPos().x(), computed[i] >> 4, chunk.getPos().z()));
                }
            }
            return computed;
        });
        return tops[(z & 15) << 4 | (x & 15)];
    }

    private int scanTop(LevelChunk chunk, int x, int z) {
        for (int index = chunk.getSectionsCount() - 1; index >= 0; index--) {
            LevelChunkSection section = chunk.getSection(index);
            if (section.hasOnlyAir()) {
                continue;
            }
            for (int localY = 15; localY >= 0; localY--) {
                if (section.getBlockState(x & 15, localY, z & 15).getLightBlock() >= 15) {
                    return (chunk.getSectionYFromSectionIndex(index) << 4) + localY;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private int skyLight(int x, int y, int z) {
        if (!level.dimensionType().hasSkyLight()) {
            return 0;
        }
        LevelChunk chunk = column(x >> 4, z >> 4);
        if (chunk == null) {
            return 15;
        }
        // Unlike Minecraft, sky light neither fades nor spreads sideways under overhangs. Every
        // block at or below the column's top opaque block reads 0, and a column that is not loaded
        // reads 15.
        return y > skyTop(chunk, x, z) ? 15 : 0;
    }

    private synchronized DataLayer blockLayer(int sectionX, int sectionY, int sectionZ) {
        long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        DataLayer layer = blockLayers.get(key);
        if (layer == null) {
            layer = computeBlockLayer(sectionX, sectionY, sectionZ);
            blockLayers.put(key, layer);
        }
        return layer;
    }

    /** Floods block light from the emitters within 15 blocks of the section. */
    private DataLayer computeBlockLayer(int sectionX, int sectionY, int sectionZ) {
        int size = 46;
        int originX = (sectionX << 4) - 15;
        int originY = (sectionY << 4) - 15;
        int originZ = (sectionZ << 4) - 15;
        byte[] light = new byte[size * size * size];
        byte[] opacity = new byte[size * size * size];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int chunkX = sectionX - 1; chunkX <= sectionX + 1; chunkX++) {
            for (int chunkZ = sectionZ - 1; chunkZ <= sectionZ + 1; chunkZ++) {
                LevelChunk chunk = column(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                for (int y = Math.max(originY, chunk.getMinY()); y < Math.min(originY + size, chunk.getMaxY() + 1); y++) {
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                    if (section.hasOnlyAir()) {
                        y |= 15;
                        continue;
                    }
                    for (int x = Math.max(originX, chunkX << 4); x < Math.min(originX + size, (chunkX << 4) + 16); x++) {
                        for (int z = Math.max(originZ, chunkZ << 4); z < Math.min(originZ + size, (chunkZ << 4) + 16); z++) {
                            BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                            int index = ((y - originY) * size + (z - originZ)) * size + (x - originX);
                            opacity[index] = (byte) Math.min(15, state.getLightBlock());
                            int emission = state.getLightEmission();
                            if (emission > 0) {
                                light[index] = (byte) emission;
                                queue.add(new int[] {x - originX, y - originY, z - originZ});
                            }
                        }
                    }
                }
            }
        }
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            int value = light[(at[1] * size + at[2]) * size + at[0]];
            for (int[] step : steps) {
                int x = at[0] + step[0];
                int y = at[1] + step[1];
                int z = at[2] + step[2];
                if (x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) {
                    continue;
                }
                int index = (y * size + z) * size + x;
                int spread = value - Math.max(1, opacity[index]);
                if (spread > light[index]) {
                    light[index] = (byte) spread;
                    queue.add(new int[] {x, y, z});
                }
            }
        }
        DataLayer layer = new DataLayer();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int value = light[((y + 15) * size + z + 15) * size + x + 15];
                    if (value > 0) {
                        layer.set(x, y, z, value);
                    }
                }
            }
        }
        return layer;
    }

    private final class Listener implements LayerLightEventListener {
        private final LightLayer layer;

        private Listener(LightLayer layer) {
            this.layer = layer;
        }

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            if (layer == LightLayer.BLOCK) {
                return blockLayer(pos.x(), pos.y(), pos.z());
            }
            // A fresh sky layer is built on every call and is never null. Minecraft returns null
            // for a section that holds no sky data.
            DataLayer data = new DataLayer();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 16; y++) {
                        data.set(x, y, z, skyLight(pos.minBlockX() + x, pos.minBlockY() + y, pos.minBlockZ() + z));
                    }
                }
            }
            return data;
        }

        @Override
        public int getLightValue(BlockPos pos) {
            if (layer == LightLayer.SKY) {
                return skyLight(pos.getX(), pos.getY(), pos.getZ());
            }
            return blockLayer(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4)
                    .get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        @Override
        public void checkBlock(BlockPos pos) {
            ThreadedLevelLightEngine.this.checkBlock(pos);
        }

        @Override
        public boolean hasLightWork() {
            return false;
        }

        @Override
        public int runLightUpdates() {
            return 0;
        }

        @Override
        public void updateSectionStatus(SectionPos pos, boolean empty) {
            ThreadedLevelLightEngine.this.updateSectionStatus(pos, empty);
        }
    }
}
