package dev.mc3.server;

import dev.mc3.Mc3Config;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Columns may share one canonical all-air section per container factory instead of each holding
 * its own ({@link Mc3Config#elideCanonicalAirSections}). Writers detach a shared section first.
 */
public final class CanonicalChunkSections {
    private static final Map<PalettedContainerFactory, LevelChunkSection> CANONICAL_AIR =
            Collections.synchronizedMap(new WeakHashMap<>());

    private CanonicalChunkSections() {
    }

    /** The shared air section for this factory, or a fresh one while elision is off. */
    public static LevelChunkSection canonicalAir(PalettedContainerFactory factory) {
        if (!Mc3Config.get().elideCanonicalAirSections) {
            return new LevelChunkSection(factory);
        }
        return CANONICAL_AIR.computeIfAbsent(factory, LevelChunkSection::new);
    }

    /**
     * Replaces a shared canonical section at {@code sectionIndex} with a private copy inside the
     * chunk's section array; returns the section the chunk now owns.
     */
    public static LevelChunkSection detachIfShared(ChunkAccess chunk, int sectionIndex) {
        LevelChunkSection[] sections = chunk.getSections();
        LevelChunkSection section = sections[sectionIndex];
        if (!CANONICAL_AIR.containsValue(section)) {
            return section;
        }
        LevelChunkSection detached = section.copy();
        sections[sectionIndex] = detached;
        return detached;
    }
}
