package dev.mc3.worldgen;

import org.jspecify.annotations.Nullable;

/** Marks, per thread, the layer view a feature is being placed through. Scopes nest. */
public final class LayerFeatureContext {
    private static final ThreadLocal<LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerFeatureContext() {
    }

    public static Scope push(LayerWorldGenLevel level) {
        return new Scope(CURRENT, level);
    }

    /** Sets a thread's current layer view and restores the previous one on close. */
    public static class Scope implements AutoCloseable {
        private final ThreadLocal<LayerWorldGenLevel> current;
        private final @Nullable LayerWorldGenLevel previous;

        Scope(ThreadLocal<LayerWorldGenLevel> current, LayerWorldGenLevel level) {
            this.current = current;
            // The view that was current before is kept so that closing a nested scope restores the
            // outer view.
            this.previous = current.get();
            current.set(level);
        }

        @Override
        public void close() {
            // With no outer view the slot is removed rather than set to null. Scopes must close in
            // reverse order of push, or an outer view comes back out of turn.
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }
}
