package dev.mc3.worldgen;

import org.jspecify.annotations.Nullable;

/** Marks, per thread, the layer a structure piece is placed for while it writes through the world-coordinate level. Scopes nest. */
public final class LayerStructurePlacementContext {
    private static final ThreadLocal<LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerStructurePlacementContext() {
    }

    /** Publishes the layer's buffered writes first, so the structure sees them and writes after them. */
    public static Scope push(LayerWorldGenLevel level) {
        // The flush must come first. Structure pieces write straight to the parent, so writes left
        // buffered would later merge over them or fail as conflicts.
        level.flushWrites();
        return new Scope(level);
    }

    public static @Nullable LayerWorldGenLevel current() {
        return CURRENT.get();
    }

    public static final class Scope extends LayerFeatureContext.Scope {
        private Scope(LayerWorldGenLevel level) {
            // This passes this class's own CURRENT, a slot separate from LayerFeatureContext's.
            super(CURRENT, level);
        }
    }
}
