/*
 * For a target column and a structure, scans every structure set that lists that structure over a
 * square of columns around the target. For each column the set's placement accepts, it takes the
 * start chosen there from a cache keyed by set index and packed column, computing it on first use.
 * It keeps a start only if its structure is the one asked for and its bounding box overlaps the
 * target column. Sets are copied once in the constructor, so a set's index, which is part of the
 * cache key, stays fixed.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Layered structure starts for cubic generation, computed without chunk structure data: the start a
 * structure set chooses in a source column is generated once (the same choice as
 * {@code LayeredChunkGenerator.createStructures}) and cached. Thread-safe.
 */
public final class CubicStructureStartProvider {
    /** Columns around a target that a start may reach from, as vanilla's structure reference radius. */
    private static final int REFERENCE_RADIUS = 8;

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registries;
    private final ChunkGeneratorStructureState generatorState;
    private final StructureTemplateManager templates;
    private final ResourceKey<Level> dimension;
    /**
     * Order follows possibleStructureSets at construction; a set's position here is its cache key
     * index.
     */
    private final List<StructureSet> sets = new ArrayList<>();
    /**
     * A column where no start was generated caches Optional.empty, so the miss is not recomputed;
     * the map cannot hold null values, which is why Optional wraps them.
     */
    private final Map<SetColumn, Optional<StructureStart>> starts = new ConcurrentHashMap<>();

    public CubicStructureStartProvider(LayeredChunkGenerator generator, RegistryAccess registries,
                                       ChunkGeneratorStructureState generatorState,
                                       StructureTemplateManager templates, ResourceKey<Level> dimension) {
        this.generator = generator;
        this.registries = registries;
        this.generatorState = generatorState;
        this.templates = templates;
        this.dimension = dimension;
        for (Holder<StructureSet> set : generatorState.possibleStructureSets()) {
            sets.add(set.value());
        }
    }

    /** Valid starts of {@code structure} whose bounds reach into the target column. */
    public List<StructureStart> startsReaching(ChunkPos target, Structure structure) {
        List<StructureStart> result = new ArrayList<>();
        for (int setIndex = 0; setIndex < sets.size(); setIndex++) {
            StructureSet set = sets.get(setIndex);
            if (set.structures().stream().noneMatch(entry -> entry.structure().value() == structure)) {
                continue;
            }
            // A radius of 8 scans 17 × 17 = 289 columns for each matching set.
            for (int x = target.x() - REFERENCE_RADIUS; x <= target.x() + REFERENCE_RADIUS; x++) {
                for (int z = target.z() - REFERENCE_RADIUS; z <= target.z() + REFERENCE_RADIUS; z++) {
                    if (!set.placement().isStructureChunk(generatorState, x, z)) {
                        continue;
                    }
                    // Effectively final copies of the loop variables, for use in the lambda below.
                    int sourceX = x;
                    int sourceZ = z;
                    // computeIfAbsent on a ConcurrentHashMap runs the mapping at most once per
                    // key, so concurrent callers share one generated start.
                    StructureStart start = starts.computeIfAbsent(new SetColumn(setIndex, ChunkPos.pack(x, z)),
                            key -> Optional.ofNullable(choose(set, sourceX, sourceZ))).orElse(null);
                    // A set can hold several structures, so the cached start may belong to another
                    // one; it is checked against the requested structure.
                    if (start != null && start.getStructure() == structure && reaches(start.getBoundingBox(), target)) {
                        result.add(start);
                    }
                }
            }
        }
        return result;
    }

    private @Nullable StructureStart choose(StructureSet set, int x, int z) {
        ChunkPos source = new ChunkPos(x, z);
        List<StructureSet.StructureSelectionEntry> options = new ArrayList<>(set.structures());
        // A set with one structure needs no weighted draw.
        if (options.size() == 1) {
            return generate(options.getFirst(), source);
        }
        // Seeded from the level seed and the column, so a column always draws the same sequence
        // and yields the same choice.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(generatorState.getLevelSeed(), x, z);
        int totalWeight = options.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
        while (!options.isEmpty()) {
            // Weighted pick: with weights 3 and 1 (total 4), draws 0 to 2 stay non-negative after
            // subtracting 3 and then go negative at the first option, so index 0 is chosen. A draw
            // of 3 leaves 0 after the first option, then -1 after the second, so index 1 is
            // chosen.
            int choice = random.nextInt(totalWeight);
            int selectedIndex = 0;
            for (StructureSet.StructureSelectionEntry option : options) {
                choice -= option.weight();
                if (choice < 0) {
                    break;
                }
                selectedIndex++;
            }
            StructureSet.StructureSelectionEntry selected = options.get(selectedIndex);
            StructureStart start = generate(selected, source);
            if (start != null) {
                return start;
            }
            // An option that generated nothing is dropped and its weight removed, so the next draw
            // covers only the rest; if every option fails, null is returned.
            options.remove(selectedIndex);
            totalWeight -= selected.weight();
        }
        return null;
    }

    private @Nullable StructureStart generate(StructureSet.StructureSelectionEntry entry, ChunkPos source) {
        // Unwraps the generated layered start, giving null when generateLayeredStart returns
        // empty.
        return generator.generateLayeredStart(entry, registries, templates, generatorState.getLevelSeed(), source, 0,
                        dimension, generatorState.randomState())
                .map(LayeredChunkGenerator.GeneratedLayeredStart::start)
                .orElse(null);
    }

    /**
     * Inclusive overlap of the box with the column's block span on X and Z only; Y plays no part.
     */
    private static boolean reaches(BoundingBox bounds, ChunkPos target) {
        return bounds.maxX() >= target.getMinBlockX() && bounds.minX() <= target.getMaxBlockX()
                && bounds.maxZ() >= target.getMinBlockZ() && bounds.minZ() <= target.getMaxBlockZ();
    }

    /**
     * Cache key: set index plus ChunkPos.pack of the source column.
     */
    private record SetColumn(int setIndex, long column) {
    }
}
