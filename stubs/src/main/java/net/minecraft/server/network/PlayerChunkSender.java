// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender (not served): sends a player's pending columns in
// batches that the client acknowledges, within a quota the client steers.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();
    private final boolean memoryConnection;
    private float desiredChunksPerTick = 9.0F;
    private float batchQuota;
    private int unacknowledgedBatches;
    private int maxUnacknowledgedBatches = 1;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void markChunkPendingToSend(LevelChunk chunk) {
        pendingChunks.add(chunk.getPos().pack());
    }

    public void dropChunk(ServerPlayer player, ChunkPos pos) {
        if (!pendingChunks.remove(pos.pack())) {
            player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
        }
    }

    public void sendNextChunks(ServerPlayer player) {
        if (unacknowledgedBatches >= maxUnacknowledgedBatches) {
            return;
        }
        batchQuota = Math.min(batchQuota + desiredChunksPerTick, Math.max(1.0F, desiredChunksPerTick));
        if (batchQuota < 1.0F || pendingChunks.isEmpty()) {
            return;
        }
        List<ChunkPos> batch = new ArrayList<>();
        var iterator = pendingChunks.iterator();
        // Minecraft sends the pending chunks nearest the player first and sends everything at once
        // on an in-memory connection. Here the order follows the hash set, and memoryConnection is
        // ignored.
        while (iterator.hasNext() && batch.size() < (int) batchQuota) {
            long packed = iterator.nextLong();
            ChunkPos pos = ChunkPos.unpack(packed);
            if (player.level().getChunkSource().getChunkNow(pos.x(), pos.z()) != null) {
                batch.add(pos);
                iterator.remove();
            }
        }
        if (batch.isEmpty()) {
            return;
        }
        unacknowledgedBatches++;
        player.connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
        for (ChunkPos pos : batch) {
            player.connection.send(new ClientboundLevelChunkWithLightPacket(pos));
        }
        player.connection.send(new ClientboundChunkBatchFinishedPacket(batch.size()));
        batchQuota -= batch.size();
    }

    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) {
        unacknowledgedBatches--;
        this.desiredChunksPerTick = Float.isNaN(desiredChunksPerTick) ? 0.01F : Mth.clamp(desiredChunksPerTick, 0.01F, 64.0F);
        if (unacknowledgedBatches == 0) {
            batchQuota = 1.0F;
        }
        maxUnacknowledgedBatches = 10;
    }

    public boolean isPending(long pos) {
        return pendingChunks.contains(pos);
    }
}
