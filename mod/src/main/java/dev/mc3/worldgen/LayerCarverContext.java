package dev.mc3.worldgen;

/**
 * Marks that a per-layer carver pass runs on this thread, so that per-chunk carver caches
 * (vanilla's carver biome cache on neighbour chunks) are not shared between layers.
 */
public final class LayerCarverContext {
    /**
     * A one-element array lets the depth change in place without boxing or setting the ThreadLocal
     * again. Nested passes count up, so the context stays active until the outermost scope closes.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private LayerCarverContext() {
    }

    public static Scope enter() {
        DEPTH.get()[0]++;
        return new Scope();
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            // The flag turns a second close into a no-op, so one scope never lowers the depth
            // twice.
            if (!closed) {
                closed = true;
                DEPTH.get()[0]--;
            }
        }
    }
}
