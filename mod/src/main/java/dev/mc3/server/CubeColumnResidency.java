package dev.mc3.server;

import dev.mc3.Mc3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the vanilla column of every referenced cube loaded. Cube tickets count pins per column;
 * the chunk ticket itself is added or removed when the pending changes are drained on the next
 * tick, so a column released and re-acquired within one tick keeps its ticket untouched.
 */
final class CubeColumnResidency implements LevelCubeRepository.ColumnResidencyHook {
    // A loading (not simulating) ticket that never expires.
    private static final TicketType COLUMN_RESIDENCY_TICKET =
            new TicketType(TicketType.NO_TIMEOUT, TicketType.FLAG_LOADING);

    private final ServerLevel level;
    /**
     * Pins count references per packed column. Ticketed holds the columns whose chunk ticket is
     * currently held. Pending holds columns whose pin state changed since the last drain.
     */
    private final Map<Long, Integer> pins = new HashMap<>();
    private final Set<Long> ticketed = new HashSet<>();
    private final Set<Long> pending = new HashSet<>();

    private CubeColumnResidency(ServerLevel level) {
        this.level = level;
    }

    static LevelCubeRepository.ColumnResidencyHook forLevel(ServerLevel level) {
        return new CubeColumnResidency(level);
    }

    @Override
    public synchronized void acquire(long packedColumn) {
        pins.merge(packedColumn, 1, Integer::sum);
        // Every acquire queues the column, even one that is already pinned; the drain then does
        // nothing because ticketed.add returns false.
        pending.add(packedColumn);
    }

    @Override
    public synchronized void release(long packedColumn) {
        Integer count = pins.get(packedColumn);
        if (count == null) {
            // Already dropped by releaseAll.
            return;
        }
        // Only the release that drops the count to zero queues the column; earlier releases just
        // decrement.
        if (count > 1) {
            pins.put(packedColumn, count - 1);
        } else {
            pins.remove(packedColumn);
            pending.add(packedColumn);
        }
    }

    @Override
    public synchronized void releaseAll() {
        pins.clear();
        pending.clear();
        // Tickets are removed at once here rather than on the next drain. Pending is cleared first
        // so a later drain cannot re-add tickets for dropped pins.
        for (long packed : ticketed) {
            removeTicket(packed);
        }
        ticketed.clear();
    }

    @Override
    public synchronized void drainPending() {
        if (pending.isEmpty()) {
            return;
        }
        for (long packed : pending) {
            // The drain acts on the pin state it finds now. A column acquired and released within
            // one tick is neither pinned nor ticketed, so it is skipped.
            boolean pinned = pins.containsKey(packed);
            if (pinned && ticketed.add(packed)) {
                try {
                    level.getChunkSource().addTicketAndLoadWithRadius(COLUMN_RESIDENCY_TICKET,
                            ChunkPos.unpack(packed), 0);
                } catch (RuntimeException failure) {
                    // Forgetting the failed ticket lets a later acquire that queues the column try
                    // again. The failure itself does not requeue it, since pending is cleared
                    // below.
                    ticketed.remove(packed);
                    Mc3.LOGGER.error("Failed to pin column {}", ChunkPos.unpack(packed), failure);
                }
            } else if (!pinned && ticketed.remove(packed)) {
                removeTicket(packed);
            }
        }
        pending.clear();
    }

    /**
     * Failures are only logged; both callers have already dropped the column from ticketed.
     */
    private void removeTicket(long packed) {
        try {
            level.getChunkSource().removeTicketWithRadius(COLUMN_RESIDENCY_TICKET, ChunkPos.unpack(packed), 0);
        } catch (RuntimeException failure) {
            Mc3.LOGGER.error("Failed to unpin column {}", ChunkPos.unpack(packed), failure);
        }
    }
}
