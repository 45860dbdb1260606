/*
 * Builds one finished cube by itself: decorates a single-cube window, lights it, and packages its
 * section, light nibbles, block entities, scheduled ticks and post-processing as a FULL cube. Sky
 * entering the window is derived by scanning the cubes above it, up to the highest cube any
 * overlapping layer generates, from loaded residents or pristine terrain. Light then spreads
 * breadth-first inside the window only. The static slicing helpers also serve the band merge,
 * which passes partial row ranges.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * The {@code per_cube} mode: one cube to FULL by itself. Its decoration window is decorated by a
 * {@link CubeDecorationKernel} over pristine terrain from the shared {@link PristineTerrainCache};
 * sky and block light are propagated through the window's column, with sky occlusion above the
 * window read from loaded residents or pristine terrain. No vanilla chunk is loaded. Thread-safe.
 */
final class PerCubeFullAssembly {
    /**
     * The compact constructor rejects a null generator, structure manager factory, resident lookup
     * or terrain cache.
     */
    record Inputs(
            ServerLevel level,
            LayeredChunkGenerator generator,
            RandomState randomState,
            StructureManager carverStructures,
            long biomeZoomSeed,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            RegistryAccess registries,
            CubeDecorationKernel.StructureManagerFactory structureManagers,
            Function<CubePos, Optional<ResidentCube>> residents,
            boolean hasSkyLight,
            LongSupplier gameTime,
            PristineTerrainCache terrainCache) {
        Inputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(structureManagers, "structureManagers");
            Objects.requireNonNull(residents, "residents");
            Objects.requireNonNull(terrainCache, "terrainCache");
        }
    }

    private PerCubeFullAssembly() {
    }

    static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos position) {
        List<Integer> indices = inputs.generator().layerIndicesForCube(position);
        // A cube that no layer covers gets the generator's empty gap cube, without decoration or
        // light work.
        if (indices.isEmpty()) {
            return inputs.generator().emptyFullGap(position, inputs.randomState());
        }
        CubeWorldGenRegion.TerrainSource terrain = inputs.terrainCache().terrainSource(inputs.generator(),
                inputs.randomState(), inputs.carverStructures(), inputs.biomeZoomSeed(), inputs.worldSeed());
        CubeDecorationKernel.DecoratedCubeSpan span = new CubeDecorationKernel(inputs.generator(),
                inputs.registries(), terrain, inputs.structureManagers(), inputs.randomState(),
                inputs.worldSeed(), inputs.containerFactory(), inputs.level())
                .decorate(new ChunkPos(position.x(), position.z()), position.y(), position.y());
        // Highest cube any covering layer actually generates. For example, minY 0 with
        // generationHeight 64 and maxY 255 gives block 63, so cube 3; the sky scan stops there.
        int topCubeY = Integer.MIN_VALUE;
        for (int index : indices) {
            Layer layer = inputs.generator().layers().get(index);
            // The sum is done in long so minY plus generationHeight cannot overflow int.
            long generatedMax = Math.min(layer.maxY(), (long) layer.minY() + layer.generationHeight() - 1L);
            topCubeY = Math.max(topCubeY, SectionPos.blockToSectionCoord((int) generatedMax));
        }
        WindowLight light = new WindowLight(span);
        byte[] skyLight = null;
        // Sky light is only computed in levels that have it; otherwise the sky array stays null.
        if (inputs.hasSkyLight()) {
            light.propagateSky(skyAboveWindow(inputs, terrain, position, span, topCubeY));
            skyLight = light.nibbles(position.y(), true);
        }
        light.propagateBlocks();
        byte[] blockLight = light.nibbles(position.y(), false);
        // The full cube keeps every row, so the range is 0..15.
        short[] postProcessing = postProcessing(span, position.y(), 0, 15);
        return new LayeredChunkGenerator.GeneratedFullCube(position, indices.getFirst(),
                span.sections().get(position.y()), new ShortArrayList(postProcessing), skyLight, blockLight,
                blockEntities(span, position.y(), 0, 15, inputs.registries()),
                ticks(span.blockTicks(), position.y(), 0, 15), ticks(span.fluidTicks(), position.y(), 0, 15),
                ChunkStatus.FULL);
    }

    /**
     * Sky level entering the top of the window per x/z column: 15 through open cells, then one level
     * (or the cell's light block) less per cell below the topmost cell that attenuates.
     */
    private static int[] skyAboveWindow(Inputs inputs, CubeWorldGenRegion.TerrainSource terrain, CubePos position,
            CubeDecorationKernel.DecoratedCubeSpan span, int topCubeY) {
        // The three arrays are per x/z column, indexed z << 4 | x to match WindowLight.
        int[] incoming = new int[256];
        int[] cost = new int[256];
        boolean[] resolved = new boolean[256];
        Arrays.fill(incoming, 15);
        int unresolved = 256;
        int windowMaxCubeY = span.windowSections().keySet().stream().mapToInt(Integer::intValue).max().orElseThrow();
        // Scans upward from the cube just above the window, bottom row first, and stops once every
        // column is resolved. Cells beyond topCubeY count as open.
        for (int cubeY = windowMaxCubeY + 1; cubeY <= topCubeY && unresolved > 0; cubeY++) {
            ResidentCube resident = inputs.residents().apply(CubePos.of(position.x(), cubeY, position.z()))
                    .orElse(null);
            LevelChunkSection pristine = resident == null ? terrain.section(position.x(), position.z(), cubeY) : null;
            boolean air = pristine != null && pristine.hasOnlyAir();
            for (int column = 0; column < 256; column++) {
                if (resolved[column]) {
                    continue;
                }
                for (int y = 0; y < 16; y++) {
                    // A loaded resident is preferred over pristine terrain. An all-air pristine
                    // section skips the block lookups.
                    int lightBlock = air ? 0 : (resident != null
                            ? resident.getBlockState(column & 15, y, column >> 4)
                            : pristine.getBlockState(column & 15, y, column >> 4)).getLightBlock();
                    // cost grows by one per open cell and by the light block of an attenuating
                    // cell. For example, two air cells then a cell with light block 1 give cost 3
                    // and incoming 12. A column is resolved once incoming reaches 0.
                    cost[column] += Math.max(1, lightBlock);
                    if (lightBlock > 0) {
                        incoming[column] = Math.max(0, 15 - cost[column]);
                        if (incoming[column] == 0) {
                            resolved[column] = true;
                            unresolved--;
                            break;
                        }
                    }
                }
            }
        }
        return incoming;
    }

    /** Light over the decoration window of the target column, 16 x (window cubes * 16) x 16 cells. */
    private static final class WindowLight {
        private final int minCubeY;
        private final int height;
        /**
         * Per-cell arrays indexed y << 8 | z << 4 | x, with y counted from the window bottom.
         * Air-only sections leave their cells at zero.
         */
        private final byte[] lightBlock;
        private final byte[] emission;
        private final byte[] sky;
        private final byte[] block;

        WindowLight(CubeDecorationKernel.DecoratedCubeSpan span) {
            Map<Integer, LevelChunkSection> sections = span.windowSections();
            this.minCubeY = sections.keySet().stream().mapToInt(Integer::intValue).min().orElseThrow();
            this.height = sections.size() * 16;
            int cells = height * 256;
            this.lightBlock = new byte[cells];
            this.emission = new byte[cells];
            this.sky = new byte[cells];
            this.block = new byte[cells];
            sections.forEach((cubeY, section) -> {
                if (section.hasOnlyAir()) {
                    return;
                }
                int baseY = (cubeY - minCubeY) * 16;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            BlockState state = section.getBlockState(x, y, z);
                            int cell = index(x, baseY + y, z);
                            lightBlock[cell] = (byte) state.getLightBlock();
                            emission[cell] = (byte) state.getLightEmission();
                        }
                    }
                }
            });
        }

        private static int index(int x, int y, int z) {
            return (y << 8) | (z << 4) | x;
        }

        void propagateSky(int[] incoming) {
            IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
            for (int column = 0; column < 256; column++) {
                int level = incoming[column];
                for (int y = height - 1; y >= 0 && level > 0; y--) {
                    int cell = (y << 8) | column;
                    int attenuation = lightBlock[cell];
                    // Full sky passes through transparent cells undimmed. Otherwise each cell
                    // costs max(1, light block); for example, 15 into a light-block-1 cell gives
                    // 14, and the air below it gives 13.
                    level = level == 15 && attenuation == 0 ? 15 : Math.max(0, level - Math.max(1, attenuation));
                    // Every lit cell is queued, so sideways spread starts from the whole sky
                    // column.
                    if (level > 0) {
                        sky[cell] = (byte) level;
                        queue.enqueue(cell);
                    }
                }
            }
            spread(sky, queue);
        }

        void propagateBlocks() {
            IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
            for (int cell = 0; cell < emission.length; cell++) {
                if (emission[cell] > 0) {
                    block[cell] = emission[cell];
                    queue.enqueue(cell);
                }
            }
            spread(block, queue);
        }

        // Breadth-first spread within the window; a cell is queued again whenever it is raised.
        private void spread(byte[] light, IntArrayFIFOQueue queue) {
            while (!queue.isEmpty()) {
                int cell = queue.dequeueInt();
                int level = light[cell];
                // A level of 1 or less cannot raise a neighbour above 0.
                if (level <= 1) {
                    continue;
                }
                int x = cell & 15;
                int z = (cell >> 4) & 15;
                int y = cell >> 8;
                // These bounds checks stop a packed index from wrapping into the next row or
                // leaving the window.
                if (x > 0) raise(light, queue, cell - 1, level);
                if (x < 15) raise(light, queue, cell + 1, level);
                if (z > 0) raise(light, queue, cell - 16, level);
                if (z < 15) raise(light, queue, cell + 16, level);
                if (y > 0) raise(light, queue, cell - 256, level);
                if (y < height - 1) raise(light, queue, cell + 256, level);
            }
        }

        private void raise(byte[] light, IntArrayFIFOQueue queue, int target, int level) {
            // A neighbour is requeued only when its level rises, and levels only grow up to 15, so
            // the spread ends.
            int raised = level - Math.max(1, lightBlock[target]);
            if (raised > light[target]) {
                light[target] = (byte) raised;
                queue.enqueue(target);
            }
        }

        /** The cube's layer as vanilla DataLayer nibbles (index y << 8 | z << 4 | x, low nibble first). */
        byte[] nibbles(int cubeY, boolean skyLayer) {
            byte[] light = skyLayer ? sky : block;
            byte[] packed = new byte[StoredCube.LIGHT_BYTES];
            int base = (cubeY - minCubeY) * 16 * 256;
            for (int index = 0; index < 4096; index++) {
                // Two cells per byte, even index in the low nibble. For example, index 5 lands in
                // byte 2, high nibble.
                packed[index >> 1] |= (byte) ((light[base + index] & 15) << ((index & 1) << 2));
            }
            return packed;
        }
    }

    /** Block entities of the span inside cube {@code cubeY} and the local Y range, as stored NBT. */
    static List<StoredBlockEntity> blockEntities(CubeDecorationKernel.DecoratedCubeSpan span, int cubeY,
            int minLocalY, int maxLocalY, RegistryAccess registries) {
        // Union of positions with pending NBT or a live object, NBT positions first.
        Set<BlockPos> positions = new LinkedHashSet<>(span.blockEntityNbts().keySet());
        positions.addAll(span.blockEntities().keySet());
        List<StoredBlockEntity> stored = new ArrayList<>();
        for (BlockPos pos : positions) {
            if (!inside(pos, cubeY, minLocalY, maxLocalY)) {
                continue;
            }
            // Concrete pending NBT wins over the live object, as in the unified harvest.
            CompoundTag nbt = span.blockEntityNbts().get(pos);
            BlockEntity live = span.blockEntities().get(pos);
            CompoundTag tag = nbt != null && (live == null || UnifiedClosureDecoration.concreteBlockEntityNbt(nbt))
                    ? nbt : live.saveWithFullMetadata(registries);
            stored.add(new StoredBlockEntity(pos, tag));
        }
        return stored;
    }

    /** Scheduled ticks of the span inside the cube and local Y range; the region's clock starts at zero. */
    static List<StoredTick> ticks(List<? extends ScheduledTick<?>> ticks, int cubeY, int minLocalY, int maxLocalY) {
        List<StoredTick> stored = new ArrayList<>();
        for (ScheduledTick<?> tick : ticks) {
            if (inside(tick.pos(), cubeY, minLocalY, maxLocalY)) {
                // Math.toIntExact throws ArithmeticException when the trigger tick does not fit in
                // an int.
                stored.add(new StoredTick(tick.type(), tick.pos(), Math.toIntExact(tick.triggerTick()), tick.priority()));
            }
        }
        return stored;
    }

    /** Packed post-processing offsets of the cube restricted to the local Y range. */
    static short[] postProcessing(CubeDecorationKernel.DecoratedCubeSpan span, int cubeY, int minLocalY,
            int maxLocalY) {
        short[] packed = span.postProcessing().get(cubeY);
        if (packed == null) {
            return new short[0];
        }
        ShortArrayList kept = new ShortArrayList(packed.length);
        for (short offset : packed) {
            // The local Y sits in bits 4..7 of each offset, so 0x053 has local Y 5 and is kept for
            // range 0..15.
            int localY = (offset >> 4) & 15;
            if (localY >= minLocalY && localY <= maxLocalY) {
                kept.add(offset);
            }
        }
        return kept.toShortArray();
    }

    /**
     * Tests only the Y offset from the cube's base block; X and Z are not examined.
     */
    private static boolean inside(BlockPos pos, int cubeY, int minLocalY, int maxLocalY) {
        int localY = pos.getY() - SectionPos.sectionToBlockCoord(cubeY);
        return localY >= minLocalY && localY <= maxLocalY;
    }
}
