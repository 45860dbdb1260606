package dev.mc3.lighting;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.lighting.SkyLightSectionStorageAccessor;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Direct sky reaching a position: the share of the 3x3 columns around it whose blocks above it let
 * the sky through. In a cubic level the scan climbs through resident cubes and ends, open, at the first
 * cube that is not resident while the sky-light storage holds no data at or above it.
 */
public final class DirectSkyExposure {
    /**
     * Caps the cubic scan at 64 cubes (1024 blocks) above the position. A scan that reaches the
     * cap counts as open.
     */
    private static final int MAX_CUBES_ABOVE = 64;

    private DirectSkyExposure() {
    }

    public static float factor(ServerLevel level, BlockPos pos) {
        int open = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (seesSky(level, pos.getX() + dx, pos.getY(), pos.getZ() + dz)) {
                    open++;
                }
            }
        }
        // Returns a value from 0 to 1 in ninths. For example, 6 open columns give 0.667.
        return open / 9.0F;
    }

    /** Sky brightness used in cubic levels: the cube's stored sky light, else full sky scaled by the exposure. */
    public static int skyBrightnessForCubic(ServerLevel level, BlockPos pos) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null ? null
                : repository.getReferencedResidentOrNull(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()));
        int stored = cube == null || !cube.hasAuthoritativeLight() ? -1
                : cube.getSkyLight(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        // -1 marks a cube without authoritative light. Otherwise the factor is scaled: 6 open
        // columns give round(15 * 6/9) = 10.
        return stored >= 0 ? stored : Math.round(15 * factor(level, pos));
    }

    private static boolean seesSky(ServerLevel level, int x, int y, int z) {
        if (!Cubic.isCubic(level)) {
            // Starts one block above the position, so the position's own block never blocks the
            // sky.
            for (int blockY = y + 1; blockY <= level.getMaxY(); blockY++) {
                if (level.getBlockState(new BlockPos(x, blockY, z)).canOcclude()) {
                    return false;
                }
            }
            return true;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        SkyLightSectionStorageAccessor storage = skyStorage(level);
        int cubeY = y >> 4;
        for (int step = 0; step < MAX_CUBES_ABOVE; step++, cubeY++) {
            CubePos cube = CubePos.of(x >> 4, cubeY, z >> 4);
            ResidentCube resident = repository == null ? null : repository.getIfLoaded(cube).orElse(null);
            if (resident == null) {
                // With no sky storage, the first non-resident cube counts as open. With storage,
                // it is open only above all stored sky data.
                return storage == null || storage.mc3$invokeIsAboveData(SectionPos.asLong(cube.x(), cubeY, cube.z()));
            }
            // Only the first cube starts above the position. Each cube after it is scanned from
            // its bottom layer.
            for (int localY = step == 0 ? (y & 15) + 1 : 0; localY < 16; localY++) {
                if (resident.getBlockState(x & 15, localY, z & 15).canOcclude()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private static SkyLightSectionStorageAccessor skyStorage(ServerLevel level) {
        return level.getChunkSource().getLightEngine().skyStorage() instanceof SkyLightSectionStorageAccessor accessor
                ? accessor : null;
    }
}
