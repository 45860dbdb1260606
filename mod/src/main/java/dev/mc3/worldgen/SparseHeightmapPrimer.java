/*
 * For each of the 256 columns, walks the chunk's sections from top to bottom, skips air blocks,
 * and hands each requested heightmap the first block from the top that its opacity test accepts. A
 * bitmask of heightmaps still unset lets a column stop as soon as every map has its block, so a
 * column with solid ground high up reads only a few rows.
 */
package dev.mc3.worldgen;

import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** {@code Heightmap.primeHeightmaps} for tall, mostly empty layer views: air-only sections are skipped. */
final class SparseHeightmapPrimer {
    private SparseHeightmapPrimer() {
    }

    static void prime(ChunkAccess chunk, Set<Heightmap.Types> types) {
        Heightmap.Types[] order = types.toArray(Heightmap.Types[]::new);
        Heightmap[] heightmaps = new Heightmap[order.length];
        for (int i = 0; i < order.length; i++) {
            heightmaps[i] = chunk.getOrCreateHeightmapUnprimed(order[i]);
        }
        LevelChunkSection[] sections = chunk.getSections();
        // One bit per requested type, with bit i standing for order[i]; three types give 0b111
        // (7).
        int all = (1 << order.length) - 1;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Each column starts with every map pending; the section and row loops both stop
                // once pending reaches zero.
                int pending = all;
                for (int index = sections.length - 1; index >= 0 && pending != 0; index--) {
                    LevelChunkSection section = sections[index];
                    if (section.hasOnlyAir()) {
                        continue;
                    }
                    // Index to section Y to block Y of the section's bottom row, so sectionMinY +
                    // localY is the world Y passed to update.
                    int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
                    for (int localY = 15; localY >= 0 && pending != 0; localY--) {
                        BlockState state = section.getBlockState(x, localY, z);
                        if (state.isAir()) {
                            continue;
                        }
                        for (int i = 0; i < order.length; i++) {
                            // One block may satisfy several maps at once, and clearing a map's bit
                            // keeps later, lower blocks from overwriting its topmost hit; a map
                            // whose test no block passes is left as getOrCreateHeightmapUnprimed
                            // returned it.
                            if ((pending & (1 << i)) != 0 && order[i].isOpaque().test(state)) {
                                heightmaps[i].update(x, sectionMinY + localY, z, state);
                                pending &= ~(1 << i);
                            }
                        }
                    }
                }
            }
        }
    }
}
