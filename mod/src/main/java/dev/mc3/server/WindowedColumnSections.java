package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Mirrors resident cubes into the section array of their loaded vanilla column, for the column's
 * vertical window only, so vanilla readers of the column (sky-light sources, the light engine) see
 * the cube's blocks. The column's own section is kept and put back when the cube is evicted.
 * Server thread only.
 */
public final class WindowedColumnSections {
    /**
     * Weak keys let an unloaded level's mirror map be collected. The outer map is synchronized
     * because onCubeEvicted reads it from any thread, and each per-level map is concurrent for the
     * same reason.
     */
    private static final Map<ServerLevel, Map<CubePos, Mirror>> MIRRORS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private record Mirror(LevelChunk chunk, int index, LevelChunkSection original, LevelChunkSection mirror) {
    }

    private WindowedColumnSections() {
    }

    public static void installForResident(ServerLevel level, CubePos position, ResidentCube cube) {
        Mc3Config config = Mc3Config.get();
        if (!config.windowedColumnSections) {
            return;
        }
        if (config.haloColumnsPrimaryBandOnly
                && level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered
                && !layered.primaryLayer().intersects(position.minBlockY(), position.maxBlockY())) {
            return;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.x(), position.z());
        if (chunk == null) {
            return;
        }
        // Cubes outside the column's section range have no slot to mirror into, so they are
        // skipped.
        int index = chunk.getSectionIndexFromSectionY(position.y());
        LevelChunkSection[] sections = chunk.getSections();
        if (index < 0 || index >= sections.length) {
            return;
        }
        Map<CubePos, Mirror> mirrors = MIRRORS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>());
        Mirror mirror = mirrors.get(position);
        // A new mirror is made when none exists, when the column is now a different chunk object,
        // or when the slot no longer holds our mirror. The section found in the slot becomes the
        // one restored on eviction.
        if (mirror == null || mirror.chunk() != chunk || sections[index] != mirror.mirror()) {
            mirror = new Mirror(chunk, index, sections[index], sections[index].copy());
            mirrors.put(position, mirror);
            sections[index] = mirror.mirror();
        }
        LevelChunkSection target = mirror.mirror();
        // Only cells that differ are written, so a repeat install for an unchanged cube does no
        // block updates.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    var state = cube.getBlockState(x, y, z);
                    if (target.getBlockState(x, y, z) != state) {
                        target.setBlockState(x, y, z, state, false);
                    }
                }
            }
        }
    }

    /** Puts the column's own section back unless the cube is resident again; may be called from any thread. */
    public static void onCubeEvicted(ServerLevel level, CubePos position) {
        Map<CubePos, Mirror> mirrors = MIRRORS.get(level);
        if (mirrors == null || !mirrors.containsKey(position)) {
            return;
        }
        // The section array is only touched on the server thread, so an eviction from another
        // thread is queued there.
        if (!level.getServer().isSameThread()) {
            try {
                level.getServer().execute(() -> onCubeEvicted(level, position));
            } catch (RejectedExecutionException ignored) {
                // The server no longer accepts tasks.
            }
            return;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository != null && repository.isResident(position)) {
            return; // resident again before this queued eviction ran: its mirror stays
        }
        Mirror mirror = mirrors.remove(position);
        // Restores only if the same chunk is still loaded and our mirror still sits in the slot.
        // Otherwise the record is dropped and the array is left as it is.
        if (mirror != null && level.getChunkSource().getChunkNow(position.x(), position.z()) == mirror.chunk()
                && mirror.chunk().getSections()[mirror.index()] == mirror.mirror()) {
            mirror.chunk().getSections()[mirror.index()] = mirror.original();
        }
    }
}
