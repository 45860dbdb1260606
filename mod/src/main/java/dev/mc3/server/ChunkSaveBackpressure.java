package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Column saves in cubic levels: a column whose every section is held by a resident or stored cube is
 * saved as a minimal stub ({@code Mc3Config.stubCoveredColumnSaves}) instead of its full sections.
 */
public final class ChunkSaveBackpressure {
    private ChunkSaveBackpressure() {
    }

    /** Implemented on vanilla's {@code ChunkMap} by {@code ChunkMapMixin}. */
    public interface Stats {
        long mc3$shedColumnStores();
    }

    /**
     * This is true only when the option is on, the level is cubic, a repository exists, and every
     * section Y of the column has a resident or stored cube. Otherwise the full column is saved.
     */
    public static boolean isCoveredByCubes(ServerLevel level, ChunkAccess column) {
        if (!Mc3Config.get().stubCoveredColumnSaves || !Cubic.isCubic(level)) {
            return false;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return false;
        }
        // The range is inclusive, so sections -4..19 mean 24 cubes are checked, and one missing
        // cube forces a full save.
        for (int sectionY = column.getMinSectionY(); sectionY <= column.getMaxSectionY(); sectionY++) {
            CubePos cube = CubePos.of(column.getPos().x(), sectionY, column.getPos().z());
            if (!repository.isResident(cube) && !repository.isPersistedOnDisk(cube)) {
                return false;
            }
        }
        return true;
    }
}
