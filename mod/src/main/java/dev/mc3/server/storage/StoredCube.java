/*
 * Holds one cube in a storage-ready form and converts between it and a live LevelChunkSection.
 * Blocks.of and Biomes.of read a section into palettes of registry block-state ids and biome
 * names. decodeSection builds a fresh section back from the block palette and leaves biomes to the
 * caller. Every constructor validates its input, so any StoredCube, Blocks or Biomes that exists
 * is already well formed. Malformed data surfaces as IllegalArgumentException, which the NBT codec
 * rewraps as IOException.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** The persisted, immutable form of one cube. Light layers are 2048-byte nibble arrays. */
public record StoredCube(CubePos position, ChunkStatus status, CubeTerrainProvenance terrainProvenance,
        boolean dirty, boolean authoritativeLight, Blocks blocks, Biomes biomes,
        byte @Nullable [] skyLight, byte @Nullable [] blockLight, List<StoredBlockEntity> blockEntities,
        List<StoredTick> blockTicks, List<StoredTick> fluidTicks, short[] postProcessing, int decoratedRows) {
    /**
     * Length that both light layers must have when present; a null layer means that layer is
     * absent.
     */
    public static final int LIGHT_BYTES = DataLayer.SIZE;

    /** A cube none of whose rows was decorated after its terrain plan's status. */
    public StoredCube(CubePos position, ChunkStatus status, CubeTerrainProvenance terrainProvenance,
            boolean dirty, boolean authoritativeLight, Blocks blocks, Biomes biomes,
            byte @Nullable [] skyLight, byte @Nullable [] blockLight, List<StoredBlockEntity> blockEntities,
            List<StoredTick> blockTicks, List<StoredTick> fluidTicks, short[] postProcessing) {
        this(position, status, terrainProvenance, dirty, authoritativeLight, blocks, biomes, skyLight, blockLight,
                blockEntities, blockTicks, fluidTicks, postProcessing, 0);
    }

    /**
     * Rejects null for every reference component except the two light layers; the three lists
     * become unmodifiable copies, and List.copyOf also throws on a null list or a null element.
     */
    public StoredCube {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(terrainProvenance, "terrainProvenance");
        Objects.requireNonNull(blocks, "blocks");
        Objects.requireNonNull(biomes, "biomes");
        requireLight(skyLight);
        requireLight(blockLight);
        blockEntities = List.copyOf(blockEntities);
        blockTicks = List.copyOf(blockTicks);
        fluidTicks = List.copyOf(fluidTicks);
        Objects.requireNonNull(postProcessing, "postProcessing");
    }

    /**
     * Returns its argument so a layer can be checked inline; null passes, and any non-null array
     * of another length, including an empty one, is rejected.
     */
    public static byte @Nullable [] requireLight(byte @Nullable [] layer) {
        if (layer != null && layer.length != LIGHT_BYTES) {
            throw new IllegalArgumentException("Light layer has " + layer.length + " bytes, expected " + LIGHT_BYTES);
        }
        return layer;
    }

    /**
     * Copies every other component, decoratedRows included, so only the dirty flag changes.
     */
    public StoredCube withDirty(boolean dirty) {
        return new StoredCube(position, status, terrainProvenance, dirty, authoritativeLight, blocks, biomes,
                skyLight, blockLight, blockEntities, blockTicks, fluidTicks, postProcessing, decoratedRows);
    }

    /** A section holding the stored blocks; biomes stay the factory default until {@link Biomes} are applied. */
    public LevelChunkSection decodeSection(PalettedContainerFactory factory) throws IOException {
        LevelChunkSection section = new LevelChunkSection(factory);
        // Resolves every palette id before any cell is written, so an unknown id fails with an
        // IOException up front.
        BlockState[] palette = new BlockState[blocks.palette().length];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = Block.BLOCK_STATE_REGISTRY.byId(blocks.palette()[i]);
            if (palette[i] == null) {
                throw new IOException("Cube " + position + " names unknown block state id " + blocks.palette()[i]);
            }
        }
        // The cell index packs y into bits 8 to 11, z into bits 4 to 7 and x into bits 0 to 3; for
        // example, index 291 (0x123) is x 3, y 1, z 2.
        for (int index = 0; index < 4096; index++) {
            BlockState state = palette[blocks.paletteIndex(index)];
            // Writes only cells that differ from what the new section already holds, so cells
            // matching its initial state cost no write.
            if (section.getBlockState(index & 15, index >> 8, index >> 4 & 15) != state) {
                section.setBlockState(index & 15, index >> 8, index >> 4 & 15, state, false);
            }
        }
        return section;
    }

    /**
     * Block states by {@code Block.BLOCK_STATE_REGISTRY} id: a palette and one index per cell in
     * y, z, x order, as bytes (palette up to 256), pairs of bytes, or none for a single state.
     */
    public record Blocks(int[] palette, byte[] indices) {
        /**
         * Checks the shape first, then that every decoded cell index lies inside the palette,
         * since two-byte indices can reach 65535. An empty palette gets width 1 from indexWidth
         * but is still rejected by the explicit length test.
         */
        public Blocks {
            int width = indexWidth(palette.length);
            // Accepted shapes are a 1-entry palette with no index bytes, 2 to 256 entries with
            // 4096 bytes, or 257 to 4096 entries with 8192 bytes.
            if (palette.length == 0 || palette.length > 4096 || indices.length != width * 4096) {
                throw new IllegalArgumentException("Malformed block palette: " + palette.length + " states, "
                        + indices.length + " index bytes");
            }
            for (int index = 0; index < 4096; index++) {
                if (paletteIndex(indices, index) >= palette.length) {
                    throw new IllegalArgumentException("Block index " + paletteIndex(indices, index)
                            + " outside palette");
                }
            }
        }

        /**
         * Builds the palette in order of first appearance while scanning cells in index order, so
         * the first cell's state is always entry 0, and 4096 cells can never yield more than 4096
         * entries.
         */
        public static Blocks of(LevelChunkSection section) {
            Int2IntOpenHashMap paletteIndices = new Int2IntOpenHashMap();
            int[] cells = new int[4096];
            List<Integer> palette = new ArrayList<>();
            for (int index = 0; index < 4096; index++) {
                BlockState state = section.getBlockState(index & 15, index >> 8, index >> 4 & 15);
                int id = Block.BLOCK_STATE_REGISTRY.getId(state);
                if (id < 0) {
                    throw new IllegalStateException("Unregistered block state " + state);
                }
                cells[index] = paletteIndices.computeIfAbsent(id, ignored -> {
                    palette.add(id);
                    return palette.size() - 1;
                });
            }
            int width = indexWidth(palette.size());
            byte[] indices = new byte[width * 4096];
            // The width > 0 test ends the loop at once for a single-state section, which leaves
            // the index array empty.
            for (int index = 0; index < 4096 && width > 0; index++) {
                if (width == 1) {
                    indices[index] = (byte) cells[index];
                } else {
                    // Two-byte indices are big-endian; for example, palette entry 300 (0x12C)
                    // becomes the bytes 0x01 and 0x2C.
                    indices[index << 1] = (byte) (cells[index] >> 8);
                    indices[(index << 1) + 1] = (byte) cells[index];
                }
            }
            return new Blocks(palette.stream().mapToInt(Integer::intValue).toArray(), indices);
        }

        /** Bytes per cell index: none for a single state, one for up to 256, else two. */
        private static int indexWidth(int paletteSize) {
            return paletteSize == 1 ? 0 : paletteSize <= 256 ? 1 : 2;
        }

        int paletteIndex(int index) {
            return paletteIndex(indices, index);
        }

        /**
         * Picks the width from the array length rather than from the palette; the constructor's
         * length check keeps the two consistent. Each byte is masked with 0xFF so values above 127
         * are not read as negative.
         */
        private static int paletteIndex(byte[] indices, int index) {
            return switch (indices.length) {
                case 0 -> 0;
                case 4096 -> indices[index] & 0xFF;
                default -> (indices[index << 1] & 0xFF) << 8 | indices[(index << 1) + 1] & 0xFF;
            };
        }
    }

    /** Biomes by name: a palette and one index per 4x4x4 cell in y, z, x order (none for a single biome). */
    public record Biomes(List<String> palette, byte[] indices) {
        public Biomes {
            palette = List.copyOf(palette);
            // A single biome takes no index bytes, and any other palette needs exactly 64, one per
            // 4x4x4 cell. A palette of more than 64 names could not all be used.
            if (palette.isEmpty() || palette.size() > 64 || indices.length != (palette.size() == 1 ? 0 : 64)) {
                throw new IllegalArgumentException("Malformed biome palette: " + palette.size() + " biomes, "
                        + indices.length + " index bytes");
            }
            // Bytes are signed, so a negative index is rejected here as well as one at or past the
            // palette size.
            for (byte index : indices) {
                if (index < 0 || index >= palette.size()) {
                    throw new IllegalArgumentException("Biome index " + index + " outside palette");
                }
            }
        }

        public static Biomes of(LevelChunkSection section) {
            Object2IntOpenHashMap<String> paletteIndices = new Object2IntOpenHashMap<>();
            List<String> palette = new ArrayList<>();
            byte[] indices = new byte[64];
            for (int index = 0; index < 64; index++) {
                // The quart index packs y into bits 4 and 5, z into bits 2 and 3 and x into bits 0
                // and 1; for example, index 45 is x 1, y 2, z 3.
                Holder<Biome> biome = section.getNoiseBiome(index & 3, index >> 4, index >> 2 & 3);
                // Only a biome with a registry key can be named; a holder without one throws
                // IllegalStateException.
                String name = biome.unwrapKey()
                        .orElseThrow(() -> new IllegalStateException("Unregistered biome " + biome))
                        .identifier().toString();
                indices[index] = (byte) paletteIndices.computeIfAbsent(name, ignored -> {
                    palette.add(name);
                    return palette.size() - 1;
                });
            }
            // A uniform section drops its 64 bytes to meet the constructor's rule that a single
            // biome has no indices.
            return new Biomes(palette, palette.size() == 1 ? new byte[0] : indices);
        }

        /** The palette entry of a cell given by section-local quart coordinates. */
        public String nameAt(int quartX, int quartY, int quartZ) {
            // Uses the same packing as Biomes.of, so quart (1, 2, 3) reads byte 45. A single-biome
            // palette answers entry 0 for every cell without looking at the coordinates.
            return palette.get(indices.length == 0 ? 0 : indices[quartY << 4 | quartZ << 2 | quartX]);
        }
    }
}
