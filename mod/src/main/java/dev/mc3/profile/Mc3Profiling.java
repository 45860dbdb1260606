package dev.mc3.profile;

import java.util.concurrent.atomic.LongAdder;

/**
 * Worldgen timings. While no profile runs, {@link #begin()} gives 0 and recording is a no-op;
 * a profiler turns recording on with {@link #start()} and reads each metric's counters.
 */
public final class Mc3Profiling {
    /**
     * Volatile so worldgen threads see start and stop without locking.
     */
    private static volatile boolean enabled;

    public enum Metric {
        WORLDGEN_NOISE,
        WORLDGEN_LAYER_NOISE,
        WORLDGEN_GENERATED_SECTIONS,
        WORLDGEN_SURFACE,
        WORLDGEN_CARVERS,
        WORLDGEN_STRUCTURE_GENERATION,
        WORLDGEN_STRUCTURE_PLACEMENT,
        WORLDGEN_DECORATION,
        WORLDGEN_ORIGINAL_MOBS;

        /**
         * LongAdder takes concurrent adds cheaply. The three sums are read separately, so they are
         * not one atomic snapshot.
         */
        private final LongAdder count = new LongAdder();
        private final LongAdder units = new LongAdder();
        private final LongAdder totalNanos = new LongAdder();

        /** Number of recordings. */
        public long count() {
            return count.sum();
        }

        /** Sum of the units (sections, layers, cubes...) the recordings covered. */
        public long units() {
            return units.sum();
        }

        public long totalNanos() {
            return totalNanos.sum();
        }

        private void reset() {
            count.reset();
            units.reset();
            totalNanos.reset();
        }
    }

    private Mc3Profiling() {
    }

    /** Clears every metric and turns recording on. */
    public static void start() {
        // Metrics are reset before enabling so a new profile never mixes in counts from the last
        // one.
        for (Metric metric : Metric.values()) {
            metric.reset();
        }
        enabled = true;
    }

    public static void stop() {
        enabled = false;
    }

    /** A start timestamp, or 0 while recording is off. */
    public static long begin() {
        if (!enabled) {
            return 0L;
        }
        long now = System.nanoTime();
        // 0 means recording is off, so a real reading of 0 is moved to 1, an error of 1 ns.
        return now == 0L ? 1L : now;
    }

    /** Records one timing started by {@link #begin()}; a no-op for a start of 0. */
    public static void record(Metric metric, long started, long units, Object context) {
        // A timing begun while off is dropped, and so is one still open when recording stops.
        if (started == 0L || !enabled) {
            return;
        }
        metric.count.increment();
        metric.units.add(units);
        metric.totalNanos.add(System.nanoTime() - started);
    }

    /** Counts units without a timing. */
    public static void count(Metric metric, long amount, Object context) {
        if (!enabled) {
            return;
        }
        metric.count.increment();
        metric.units.add(amount);
    }
}
