// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Holds only the seed, random state and filtered structure sets; the biome source passed to the
 * constructor is dropped, while the Minecraft class keeps it to compute structure placements such
 * as rings.
 */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
                                        List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    /** Keeps the sets with at least one structure that may generate in one of the source's biomes. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
                                                               HolderLookup<StructureSet> structureSets) {
        List<Holder<StructureSet>> sets = structureSets.listElements()
                .filter(set -> set.value().structures().stream().anyMatch(entry -> biomeSource.possibleBiomes().stream()
                        .anyMatch(entry.structure().value().biomes()::contains)))
                .<Holder<StructureSet>>map(set -> set)
                .toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, sets);
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
