package dev.mc3.worldgen;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

/** Backoff between decoration retries after a {@link LayerMergeConflictException}. */
public final class DecorationMergeBackoff {
    private static final long BASE_NANOS = 1_000_000L;
    private static final int MAX_DOUBLINGS = 6;

    private DecorationMergeBackoff() {
    }

    /** Parks the thread for about 1 ms doubled per attempt, with up to 100% jitter. */
    public static void park(int attempt) {
        // Attempts 0 and 1 base at 1 ms; from attempt 7 the base stays 64 ms, so a wait stays
        // under 128 ms.
        long base = BASE_NANOS << Math.min(MAX_DOUBLINGS, Math.max(0, attempt - 1));
        LockSupport.parkNanos(base + ThreadLocalRandom.current().nextLong(base));
    }
}
