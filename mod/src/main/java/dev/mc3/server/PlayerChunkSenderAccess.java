package dev.mc3.server;

import net.minecraft.server.level.ServerPlayer;

/** Implemented on vanilla's {@code PlayerChunkSender} by {@code PlayerChunkSenderMixin}: its batch quota and acknowledgements. */
public interface PlayerChunkSenderAccess {
    float mc3$getBatchQuota();

    float mc3$getDesiredChunksPerTick();

    boolean mc3$isMemoryConnection();

    /**
     * Outstanding batch count. mc3$countCubeBatch adds cube batches to it, like column batches.
     */
    int mc3$getUnacknowledgedBatches();

    int mc3$getMaxUnacknowledgedBatches();

    /** Counts a cube batch sent to {@code player} as outstanding, like a column batch. */
    void mc3$countCubeBatch(ServerPlayer player);
}
