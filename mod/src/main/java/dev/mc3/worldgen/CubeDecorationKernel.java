/*
 * Decorates a vertical span of cubes in one chunk column. It widens the span into a vertical
 * window, builds a generation region over it and runs the layered generator's incremental biome
 * decoration for each origin chunk in the clamped 3x3 horizontal halo. It then harvests target
 * sections, window sections, block entities, ticks, entities and post-processing data, keeping
 * only what lies inside the target. Heightmap reads outside the window come from a concurrent
 * cache shared by every call on the instance. The static helpers merge a decorated section into a
 * resident one and keep harvested block entities whose decorated block survived that merge.
 */
package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

public class CubeDecorationKernel {
    /**
     * Result of one decorate call: sections and postProcessing hold only target cubes,
     * windowSections holds every cube of the widened window, and all maps are immutable copies.
     */
    public record DecoratedCubeSpan(ChunkPos column, int minCubeY, int maxCubeY, Map<Integer, LevelChunkSection> sections, Map<Integer, LevelChunkSection> windowSections, Map<BlockPos, BlockEntity> blockEntities, Map<BlockPos, CompoundTag> blockEntityNbts, List<ScheduledTick<Block>> blockTicks, List<ScheduledTick<Fluid>> fluidTicks, List<Entity> entities, Map<Integer, short[]> postProcessing, List<CubeWorldGenRegion.SwallowedWrite> swallowedWrites, long sectionCopies) {
    }

    @FunctionalInterface
    public interface StructureManagerFactory {
        StructureManager create(ChunkPos column, int windowMinCubeY, int windowMaxCubeY);
    }

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final StructureManagerFactory structureManagers;
    /**
     * Handed to each decoration session the generator begins.
     */
    private final RandomState fallbackRandomState;
    private final long worldSeed;
    private final PalettedContainerFactory containerFactory;
    private final @Nullable ServerLevel level;

    /**
     * Heightmaps scanned from pristine terrain, keyed by layer stable key, chunk and heightmap
     * type; the concurrent map lets decorate run on several threads, and the shown code only adds
     * entries.
     */
    private final Map<PristineHeightmapKey, int[]> pristineHeightmaps = new ConcurrentHashMap<>();

    public CubeDecorationKernel(LayeredChunkGenerator generator, RegistryAccess registryAccess, CubeWorldGenRegion.TerrainSource terrain, StructureManager structureManager, RandomState fallbackRandomState, long worldSeed, PalettedContainerFactory containerFactory, @Nullable ServerLevel level) {
        // Every column and window gets the same structure manager.
        this(generator, registryAccess, terrain, (column, windowMinCubeY, windowMaxCubeY) -> structureManager, fallbackRandomState, worldSeed, containerFactory, level);
    }

    public CubeDecorationKernel(LayeredChunkGenerator generator, RegistryAccess registryAccess, CubeWorldGenRegion.TerrainSource terrain, StructureManagerFactory structureManagers, RandomState fallbackRandomState, long worldSeed, PalettedContainerFactory containerFactory, @Nullable ServerLevel level) {
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.structureManagers = Objects.requireNonNull(structureManagers, "structureManagers");
        this.fallbackRandomState = Objects.requireNonNull(fallbackRandomState, "fallbackRandomState");
        this.worldSeed = worldSeed;
        this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
        this.level = level;
    }

    /**
     * decorate calls this with a null id to size the vertical window, and the profile also carries
     * it so the generator can ask per feature.
     */
    protected int verticalOriginHaloCubes(@Nullable Identifier featureId) {
        // Number of cubes above and below the target span whose feature origins
        // are decorated too; subclasses may override it.
        return LayeredChunkGenerator.CUBE_FEATURE_ORIGIN_VERTICAL_HALO_CUBES;
    }

    /**
     * Requires minCubeY <= maxCubeY; if the halo were 2, span [0, 1] becomes window [-2, 3],
     * clamped to the cube coordinate bounds.
     */
    public DecoratedCubeSpan decorate(ChunkPos column, int minCubeY, int maxCubeY) {
        Objects.requireNonNull(column, "column");
        if (minCubeY > maxCubeY) {
            throw new IllegalArgumentException("Empty cube span [" + minCubeY + ", " + maxCubeY + "]");
        }
        // Clamping a negative override to zero keeps the window from ever being narrower than the
        // target span.
        int halo = Math.max(0, verticalOriginHaloCubes(null));
        int windowMinCubeY = Math.max(CubePos.MIN_COORDINATE, minCubeY - halo);
        int windowMaxCubeY = Math.min(CubePos.MAX_COORDINATE, maxCubeY + halo);
        // The region random is seeded only from the world seed and the column, so each decoration
        // of a column starts from the same random sequence.
        CubeWorldGenRegion region = new CubeWorldGenRegion(
                column,
                minCubeY,
                maxCubeY,
                windowMinCubeY,
                windowMaxCubeY,
                terrain,
                worldSeed,
                registryAccess,
                containerFactory,
                generator.getSeaLevel(),
                new WorldgenRandom(new LegacyRandomSource(regionRandomSeed(worldSeed, column))),
                level);
        // The union of layers touching any target cube, deduplicated and sorted, so layer order
        // does not depend on cube order.
        int[] selected = selectedLayers(column, minCubeY, maxCubeY);
        StructureManager structureManager = structureManagers.create(column, windowMinCubeY, windowMaxCubeY);
        // Bind each selected layer to its own shifted window over the decoration window.
        Map<Integer, LayeredChunkGenerator.CubeLayerWindow> layerWindows = new LinkedHashMap<>();
        for (int layerIndex : selected) {
            Layer layer = generator.layers().get(layerIndex);
            // Each window carries the region's recordOutOfWindowWrite as its drop recorder.
            layerWindows.put(layerIndex, layerWindow(layer, windowMinCubeY, windowMaxCubeY, region::recordOutOfWindowWrite));
        }
        // Map.copyOf gives the profile an immutable map; the insertion order of the LinkedHashMap
        // is not kept.
        LayeredChunkGenerator.CubeDecoration profile = new LayeredChunkGenerator.CubeDecoration(
                column,
                minCubeY,
                maxCubeY,
                windowMinCubeY,
                windowMaxCubeY,
                this::verticalOriginHaloCubes,
                Map.copyOf(layerWindows));
        // The halo is one chunk on each side, clamped with the cube coordinate bounds, so a column
        // on a bound decorates two origins along that axis instead of three.
        int minOriginX = Math.max(CubePos.MIN_COORDINATE, column.x() - 1);
        int maxOriginX = Math.min(CubePos.MAX_COORDINATE, column.x() + 1);
        int minOriginZ = Math.max(CubePos.MIN_COORDINATE, column.z() - 1);
        int maxOriginZ = Math.min(CubePos.MAX_COORDINATE, column.z() + 1);
        // Decorate every origin chunk in the horizontal halo around the target
        // column, one decoration unit at a time.
        for (int originX = minOriginX; originX <= maxOriginX; originX++) {
            for (int originZ = minOriginZ; originZ <= maxOriginZ; originZ++) {
                ChunkAccess originChunk = region.getChunk(originX, originZ);
                // Try-with-resources closes the session even when a unit throws.
                try (LayeredChunkGenerator.DecorationSession session = generator.beginIncrementalBiomeDecoration(
                        region, originChunk, structureManager, fallbackRandomState, selected, profile)) {
                    // runNextUnit returns true once the session has finished, which ends this
                    // loop.
                    while (!session.runNextUnit()) {
                        // run units until the session reports completion
                    }
                }
            }
        }
        Map<Integer, LevelChunkSection> sections = new LinkedHashMap<>();
        Map<Integer, short[]> postProcessing = new LinkedHashMap<>();
        // Only target cubes are harvested here; cubes with no post-processing data are left out of
        // the map.
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            sections.put(cubeY, region.section(cubeY));
            short[] packed = region.postProcessing(cubeY);
            if (packed != null) {
                postProcessing.put(cubeY, packed);
            }
        }
        // Features may have written anywhere in the window, so the whole window is
        // returned alongside the target sections.
        Map<Integer, LevelChunkSection> windowSections = new LinkedHashMap<>();
        for (int cubeY = windowMinCubeY; cubeY <= windowMaxCubeY; cubeY++) {
            windowSections.put(cubeY, region.section(cubeY));
        }
        Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        // Block entities are first limited to the target, then kept only where the harvested block
        // state still has a block entity; drops are logged rather than thrown.
        region.placedBlockEntities().forEach((pos, blockEntity) -> {
            if (insideTarget(column, pos, minCubeY, maxCubeY)) {
                // A block entity may only survive if its recorded position still hosts one.
                if (hostsBlockEntity(sections, pos)) {
                    blockEntities.put(pos, blockEntity);
                } else {
                    Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped a block entity at {} whose harvested block does not host one",
                            column, minCubeY, maxCubeY, pos);
                }
            }
        });
        Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
        // NBT gets the same target and host checks as the block entity objects above.
        region.placedBlockEntityNbts().forEach((pos, tag) -> {
            if (insideTarget(column, pos, minCubeY, maxCubeY)) {
                if (hostsBlockEntity(sections, pos)) {
                    blockEntityNbts.put(pos, tag);
                } else {
                    Mc3.LOGGER.warn("Cube decoration of {} [{}, {}] dropped block-entity NBT at {} whose harvested block does not host one",
                            column, minCubeY, maxCubeY, pos);
                }
            }
        });
        // Ticks are filtered by position alone; toList returns unmodifiable lists.
        List<ScheduledTick<Block>> blockTicks = region.scheduledBlockTicks().stream()
                .filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY))
                .toList();
        List<ScheduledTick<Fluid>> fluidTicks = region.scheduledFluidTicks().stream()
                .filter(tick -> insideTarget(column, tick.pos(), minCubeY, maxCubeY))
                .toList();
        // Entities are assigned by their block position, so one standing just outside the target
        // column or span is dropped.
        List<Entity> entities = region.freshEntities().stream()
                .filter(entity -> insideTarget(column, entity.blockPosition(), minCubeY, maxCubeY))
                .toList();
        return new DecoratedCubeSpan(
                column,
                minCubeY,
                maxCubeY,
                Map.copyOf(sections),
                Map.copyOf(windowSections),
                Map.copyOf(blockEntities),
                Map.copyOf(blockEntityNbts),
                blockTicks,
                fluidTicks,
                entities,
                Map.copyOf(postProcessing),
                region.swallowedWrites(),
                region.sectionCopies());
    }

    /** The per-target-column seed: a Stafford13 mix of the world seed and the packed column. */
    static long regionRandomSeed(long worldSeed, ChunkPos column) {
        // The packed column is XORed into the world seed before mixing, so neighbouring columns
        // get unrelated seeds.
        return RandomSupport.mixStafford13(worldSeed ^ ChunkPos.pack(column.x(), column.z()));
    }

    /** @return whether {@code pos} lies in the target column within the cube span
     *          {@code [minCubeY, maxCubeY]}; harvested data outside it is dropped. */
    static boolean insideTarget(ChunkPos column, BlockPos pos, int minCubeY, int maxCubeY) {
        // The arithmetic shift floors negative heights: y = -1 gives cube -1, y = 17 gives cube 1,
        // matching blockToSectionCoord on x and z.
        int cubeY = pos.getY() >> 4;
        return SectionPos.blockToSectionCoord(pos.getX()) == column.x()
                && SectionPos.blockToSectionCoord(pos.getZ()) == column.z()
                && cubeY >= minCubeY
                && cubeY <= maxCubeY;
    }

    /** @return whether the harvested section still hosts a block entity exactly at
     *          {@code pos}. */
    private static boolean hostsBlockEntity(Map<Integer, LevelChunkSection> sections, BlockPos pos) {
        // A missing section, meaning a position outside the harvested span, counts as not hosting;
        // & 15 yields local coordinates for negatives too, e.g. x = -1 gives 15.
        LevelChunkSection section = sections.get(pos.getY() >> 4);
        return section != null
                && section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).hasBlockEntity();
    }

    /**
     * Layers are collected per target cube, and contains keeps each index once.
     */
    private int[] selectedLayers(ChunkPos column, int minCubeY, int maxCubeY) {
        List<Integer> selected = new ArrayList<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            for (int layerIndex : generator.layerIndicesForCube(CubePos.of(column.x(), cubeY, column.z()))) {
                if (!selected.contains(layerIndex)) {
                    selected.add(layerIndex);
                }
            }
        }
        return selected.stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Example: shift 64, generationMinY 0, height 256 and window cubes [2, 5] give world [32, 95],
     * native [-32, 31] clamped to [0, 31], sections 0..1, and an accessor of minY 0 and height 32.
     */
    LayeredChunkGenerator.CubeLayerWindow layerWindow(Layer layer, int windowMinCubeY, int windowMaxCubeY,
                                                      BiConsumer<BlockPos, BlockState> dropRecorder) {
        int shift = layer.shift();
        int generationMinY = layer.generationMinY();
        int generationMaxY = generationMinY + layer.generationHeight() - 1;
        // The layer-local span covering the decoration window, clamped to the
        // layer's generation range; an empty intersection falls back to a minimal
        // in-range window so the view never inverts.
        int nativeMin = Math.max(generationMinY, (windowMinCubeY << 4) - shift);
        int nativeMax = Math.min(generationMaxY, (windowMaxCubeY << 4) + 15 - shift);
        // An empty intersection, where the window lies wholly outside the layer, collapses to the
        // single section holding generationMinY.
        if (nativeMax < nativeMin) {
            nativeMin = generationMinY;
            nativeMax = generationMinY;
        }
        int nativeSectionMin = nativeMin >> 4;
        int nativeSectionMax = nativeMax >> 4;
        // The accessor is rounded out to whole sections, so it may extend past nativeMin and
        // nativeMax.
        LayerHeightAccessor windowAccessor = new LayerHeightAccessor(nativeSectionMin << 4,
                ((nativeSectionMax - nativeSectionMin) + 1) << 4);
        return new LayeredChunkGenerator.CubeLayerWindow(windowAccessor, heightmapScan(layer), dropRecorder);
    }

    /**
     * Heightmap reads outside the window, taken from this host's generated
     * terrain within the layer's own vertical range and cached per layer, column
     * and heightmap type. Out-of-bounds columns report the empty-column floor.
     */
    private LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan(Layer layer) {
        // The scan range starts at the layer's world minY, while heights and the empty-column fill
        // are expressed in native coordinates from generationMinY.
        int shift = layer.shift();
        int layerWorldMax = layer.minY() + layer.generationHeight() - 1;
        return (chunkX, chunkZ, type, out) -> {
            // Only x and z are checked; the fill value generationMinY - 1 marks a column with no
            // matching block.
            if (!CubePos.isInBounds(chunkX, 0, chunkZ)) {
                Arrays.fill(out, layer.generationMinY() - 1);
                return;
            }
            // Layers sharing a stable key share cache entries, and the scan runs inside
            // computeIfAbsent, so each key is computed once.
            int[] cached = pristineHeightmaps.computeIfAbsent(
                    new PristineHeightmapKey(layer.stableKey(), chunkX, chunkZ, type), key -> {
                        int[] computed = new int[16 * 16];
                        Arrays.fill(computed, layer.generationMinY() - 1);
                        Predicate<BlockState> opaque = key.type().isOpaque();
                        // found marks x/z columns that already have a height, letting the scan
                        // stop before the bottom once all 256 are set.
                        BitSet found = new BitSet(16 * 16);
                        scanHeightmapRange(key.chunkX(), key.chunkZ(), opaque, layer.minY(), layerWorldMax,
                                shift, computed, found);
                        return computed;
                    });
            // Callers get a copy, so they cannot alter the cache, and out must hold at least 256
            // entries or arraycopy throws.
            System.arraycopy(cached, 0, out, 0, cached.length);
        };
    }

    /**
     * Scans {@code [worldMinY, worldMaxY]} of the column top-down, skipping
     * air-only sections, and records for each x/z column the highest block
     * matching {@code opaque}.
     */
    private void scanHeightmapRange(int chunkX, int chunkZ, Predicate<BlockState> opaque,
                                    int worldMinY, int worldMaxY, int shift, int[] out, BitSet found) {
        // An inverted range leaves out at its prefilled floor.
        if (worldMaxY < worldMinY) {
            return;
        }
        // Sections are visited top-down so the first match in each column is the highest; the
        // cardinality check ends the scan once every column is found.
        for (int sectionY = worldMaxY >> 4; sectionY >= (worldMinY >> 4) && found.cardinality() < 16 * 16; sectionY--) {
            LevelChunkSection section = terrain.section(chunkX, chunkZ, sectionY);
            if (section.hasOnlyAir()) {
                continue;
            }
            int sectionMinY = sectionY << 4;
            for (int localY = 15; localY >= 0; localY--) {
                int worldY = sectionMinY + localY;
                // The top and bottom sections may straddle the range, so rows outside it are
                // skipped.
                if (worldY < worldMinY || worldY > worldMaxY) {
                    continue;
                }
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Index packs x in the low four bits and z above, e.g. x = 3, z = 2 gives
                        // 35.
                        int index = x | (z << 4);
                        if (found.get(index)) {
                            continue;
                        }
                        if (opaque.test(section.getBlockState(x, localY, z))) {
                            // Heights are reported in the layer's native coordinates.
                            out[index] = worldY - shift;
                            found.set(index);
                        }
                    }
                }
            }
        }
    }

    /** Copies the non-air decorated blocks of {@code [minLocalY, maxLocalY]} into {@code current} wherever the resident block may be merged into; returns whether anything changed. */
    public static boolean mergeDecoratedSection(LevelChunkSection current, LevelChunkSection decorated,
                                                int minLocalY, int maxLocalY) {
        // Air in the decorated section never erases anything, and an unchanged resident is not
        // rewritten, so changed is true only for real replacements.
        boolean changed = false;
        for (int localY = minLocalY; localY <= maxLocalY; localY++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState replacement = decorated.getBlockState(x, localY, z);
                    if (replacement.isAir()) {
                        continue;
                    }
                    BlockState resident = current.getBlockState(x, localY, z);
                    // Block states are shared instances, so identity comparison detects an
                    // identical block.
                    if (resident != replacement && canMergeInto(resident)) {
                        // The false argument skips the container's thread lock.
                        current.setBlockState(x, localY, z, replacement, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /** @return whether a decorated block may replace the resident block: air, or a replaceable block holding fluid. */
    private static boolean canMergeInto(BlockState resident) {
        // A water source block merges because it is replaceable and holds fluid; plain air merges;
        // a replaceable plant without fluid, or any solid block, keeps the resident.
        return resident.isAir()
                || (resident.canBeReplaced() && !resident.getFluidState().isEmpty());
    }

    /**
     * Keeps the harvested block entities whose position shows, in the merged
     * section, the same block as in the decorated section, and whose block still
     * hosts a block entity.
     */
    public static Map<BlockPos, BlockEntity> mergeableBlockEntities(LevelChunkSection merged,
                                                                    LevelChunkSection decorated,
                                                                    Map<BlockPos, BlockEntity> harvested) {
        // Entries whose decorated block was not applied, or no longer hosts a block entity, are
        // dropped without logging.
        Map<BlockPos, BlockEntity> result = new LinkedHashMap<>();
        harvested.forEach((pos, blockEntity) -> {
            if (matchesHarvestedState(merged, decorated, pos)) {
                result.put(pos, blockEntity);
            }
        });
        return Map.copyOf(result);
    }

    /**
     * The same filter as
     * {@link #mergeableBlockEntities(LevelChunkSection, LevelChunkSection, Map)},
     * applied to harvested block-entity NBT.
     */
    public static Map<BlockPos, CompoundTag> mergeableBlockEntityNbts(LevelChunkSection merged,
                                                                      LevelChunkSection decorated,
                                                                      Map<BlockPos, CompoundTag> harvested) {
        Map<BlockPos, CompoundTag> result = new LinkedHashMap<>();
        harvested.forEach((pos, tag) -> {
            if (matchesHarvestedState(merged, decorated, pos)) {
                result.put(pos, tag);
            }
        });
        return Map.copyOf(result);
    }

    /**
     * @return whether the merged section shows the block the decorated section
     *         holds at {@code pos} and that block hosts a block entity.
     */
    private static boolean matchesHarvestedState(LevelChunkSection merged, LevelChunkSection decorated,
                                                 BlockPos pos) {
        int localX = pos.getX() & 15;
        int localY = pos.getY() & 15;
        int localZ = pos.getZ() & 15;
        BlockState applied = merged.getBlockState(localX, localY, localZ);
        // Identity comparison works because block states are shared instances; both the match and
        // the host check must hold.
        return applied == decorated.getBlockState(localX, localY, localZ) && applied.hasBlockEntity();
    }

    /**
     * Cache key for pristineHeightmaps; the layer is identified by its stable key string.
     */
    private record PristineHeightmapKey(String layerKey, int chunkX, int chunkZ, Heightmap.Types type) {
    }

}
