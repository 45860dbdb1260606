package dev.mc3.worldgen.band;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Per-thread state of band generation that runs through a vanilla-compatible {@code Level} path:
 * while it is active, cube redirects are bypassed, only writable positions may be written, and
 * successful writes are recorded.
 */
public final class BandGenerationMutationGuard {
    private static final ThreadLocal<Access> ACTIVE = new ThreadLocal<>();

    private BandGenerationMutationGuard() {
    }

    /** Opens compatibility access on this thread; writes are limited to {@code writable}. */
    public static Access enterCompatibilityLevelAccess(Predicate<BlockPos> writable) {
        // Accesses nest. The new one hides the current one's predicate, and closing it restores
        // the previous access.
        Access access = new Access(writable, ACTIVE.get());
        ACTIVE.set(access);
        return access;
    }

    public static boolean isCompatibilityLevelAccess() {
        return ACTIVE.get() != null;
    }

    public static boolean canCompatibilityWrite(BlockPos pos) {
        Access access = ACTIVE.get();
        // With no active access, nothing counts as writable.
        return access != null && access.writable.test(pos);
    }

    public static void recordCompatibilityWrite(BlockPos pos) {
        Access access = ACTIVE.get();
        if (access != null) {
            // Stored immutable because the caller's position may be a reused mutable one. The set
            // keeps first-write order and drops repeats.
            access.writes.add(pos.immutable());
        }
    }

    public static final class Access implements AutoCloseable {
        private final Predicate<BlockPos> writable;
        private final @Nullable Access previous;
        private final Set<BlockPos> writes = new LinkedHashSet<>();

        private Access(Predicate<BlockPos> writable, @Nullable Access previous) {
            this.writable = writable;
            this.previous = previous;
        }

        /** Positions written successfully while this access was active. */
        public Set<BlockPos> writes() {
            return writes;
        }

        @Override
        public void close() {
            // Accesses must be closed in reverse order of entry. remove() leaves no thread-local
            // entry once the outermost access closes.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }
}
