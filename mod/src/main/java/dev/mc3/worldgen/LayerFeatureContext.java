package dev.mc3.worldgen;

import org.jspecify.annotations.Nullable;

/** Marks, per thread, the layer view a feature is being placed through. Scopes nest. */
public final class LayerFeatureContext {
    private static final ThreadLocal<LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerFeatureContext() {
    }

    public static Scope push(LayerWorldGenLevel level) {
        Scope scope = new Scope(CURRENT.get());
        CURRENT.set(level);
        return scope;
    }

    public static @Nullable LayerWorldGenLevel current() {
        return CURRENT.get();
    }

    public static final class Scope implements AutoCloseable {
        private final @Nullable LayerWorldGenLevel previous;

        private Scope(@Nullable LayerWorldGenLevel previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
