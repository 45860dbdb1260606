package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Gates natural spawning in cubic levels on referenced residents and their computed light. */
public final class CubicNaturalSpawning {
    private CubicNaturalSpawning() {
    }

    /** True when the cube holding {@code pos} is a referenced resident whose light was computed, not guessed. */
    public static boolean hasAuthoritativeCubeLight(ServerLevel level, BlockPos pos) {
        // Non-cubic levels and illegal positions give false without touching the repository.
        LevelCubeRepository repository = Cubic.isCubic(level) && CubeBlockAddress.isLegal(pos)
                ? LevelCubeRepository.getIfPresentOrNull(level) : null;
        ResidentCube cube = repository == null ? null
                : repository.getReferencedResidentOrNull(CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ()));
        return cube != null && cube.hasAuthoritativeLight();
    }

    /** True when every cube a mob spawning at {@code pos} touches (its floor, its body, one block around) is referenced. */
    public static boolean hasReferencedResidentSpawnEnvelope(ServerLevel level, BlockPos pos) {
        LevelCubeRepository repository = Cubic.isCubic(level) ? LevelCubeRepository.getIfPresentOrNull(level) : null;
        if (repository == null) {
            return false;
        }
        // Shifting right by 4 floors negative coordinates too. For x = 16, cubes 0 and 1 are
        // checked; for x = 20, only cube 1.
        for (int cubeX = (pos.getX() - 1) >> 4; cubeX <= (pos.getX() + 1) >> 4; cubeX++) {
            // The vertical range runs from the block below pos up to two blocks above it.
            for (int cubeY = (pos.getY() - 1) >> 4; cubeY <= (pos.getY() + 2) >> 4; cubeY++) {
                for (int cubeZ = (pos.getZ() - 1) >> 4; cubeZ <= (pos.getZ() + 1) >> 4; cubeZ++) {
                    // A cube outside legal coordinates counts as missing, so spawning is refused
                    // at the edges.
                    if (!CubePos.isInBounds(cubeX, cubeY, cubeZ)
                            || !repository.isReferencedResident(CubePos.of(cubeX, cubeY, cubeZ))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
