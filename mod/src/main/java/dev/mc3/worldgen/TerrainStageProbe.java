package dev.mc3.worldgen;

import dev.mc3.Mc3;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.jspecify.annotations.Nullable;

/**
 * Debug capture of intermediate terrain, so that the cube path and the column path can be compared
 * stage by stage. Off unless the system property {@code mc3.terrainStageProbe} names a chunk
 * ({@code "x,z"}); then each stage logs one block-state hash per world cube of that chunk.
 */
final class TerrainStageProbe {
    enum Stage { NOISE_AQUIFER, SURFACE, CARVERS }

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final @Nullable ChunkPos TARGET = parseTarget(System.getProperty("mc3.terrainStageProbe"));

    private TerrainStageProbe() {
    }

    private static @Nullable ChunkPos parseTarget(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Expects "x,z". A value with no comma or a non-integer part throws here, during class
        // initialisation.
        String[] parts = value.split(",");
        return new ChunkPos(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    private static boolean captures(ChunkPos pos) {
        return TARGET != null && TARGET.equals(pos);
    }

    /** Logs the batch's four world cubes as the layer's scratch holds them. */
    static void captureCube(Stage stage, int layerIndex, Layer layer, int batchMinCubeY, ProtoChunk scratch) {
        if (!captures(scratch.getPos())) {
            return;
        }
        // Covers CUBE_TERRAIN_BATCH_SIZE cubes starting at batchMinCubeY.
        for (int cubeY = batchMinCubeY; cubeY < batchMinCubeY + LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE; cubeY++) {
            int hash = 1;
            boolean any = false;
            // Maps world rows to generator Y. Rows outside the scratch build height are skipped. A
            // cube is logged only if at least one of its rows falls inside.
            for (int worldY = layer.minWritableY(cubeY); worldY <= layer.maxWritableY(cubeY); worldY++) {
                int generatorY = layer.generatorY(worldY);
                if (!scratch.isInsideBuildHeight(generatorY)) {
                    continue;
                }
                any = true;
                // generatorY & 15 is the row within its section even for negative Y. For example,
                // -17 & 15 = 15, the top row of the section starting at -32.
                hash = 31 * hash + rowHash(scratch.getSection(scratch.getSectionIndex(generatorY)), generatorY & 15);
            }
            if (any) {
                Mc3.LOGGER.info("mc3 terrain probe {} cube layer={} {},{},{} hash={}", stage, layerIndex,
                        scratch.getPos().x(), cubeY, scratch.getPos().z(), Integer.toHexString(hash));
            }
        }
    }

    /** Logs every non-empty section of a column chunk. */
    static void captureColumn(Stage stage, ChunkAccess chunk) {
        if (!captures(chunk.getPos())) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            // Air-only sections produce no log line, so a missing line means that section was
            // empty.
            if (sections[index].hasOnlyAir()) {
                continue;
            }
            int hash = 1;
            for (int localY = 0; localY < 16; localY++) {
                hash = 31 * hash + rowHash(sections[index], localY);
            }
            Mc3.LOGGER.info("mc3 terrain probe {} column {},{},{} hash={}", stage, chunk.getPos().x(),
                    chunk.getSectionYFromSectionIndex(index), chunk.getPos().z(), Integer.toHexString(hash));
        }
    }

    /**
     * The hash depends on order: z outer, x inner. The same states at swapped positions give a
     * different hash.
     */
    private static int rowHash(LevelChunkSection section, int localY) {
        int hash = 1;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                hash = 31 * hash + section.getBlockState(x, localY, z).hashCode();
            }
        }
        return hash;
    }
}
