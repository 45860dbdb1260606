package dev.mc3.server;

import dev.mc3.Mc3Config;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Columns may share canonical sections ({@link Mc3Config#elideCanonicalAirSections}); writers detach a
 * shared section first. No section is shared yet, so every section already belongs to its chunk.
 */
public final class CanonicalChunkSections {
    private CanonicalChunkSections() {
    }

    /** Returns the section the chunk owns at {@code sectionIndex}, detaching a shared one first. */
    public static LevelChunkSection detachIfShared(ChunkAccess chunk, int sectionIndex) {
        // Writers call this before writing. With nothing shared, the chunk's own array entry is
        // returned as is, and an index outside the array throws.
        return chunk.getSections()[sectionIndex];
    }
}
