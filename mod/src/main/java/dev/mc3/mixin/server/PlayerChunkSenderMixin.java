/*
 * Exposes vanilla PlayerChunkSender's batch pacing fields through PlayerChunkSenderAccess and ties
 * cube batches into vanilla's acknowledgement counting. A cube batch raises unacknowledgedBatches
 * just as a chunk batch does. A vanilla send that added a batch is reported to CubeTracker. Each
 * client acknowledgement is passed on together with the player the sender last saw.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubeTracker;
import dev.mc3.server.PlayerChunkSenderAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin implements PlayerChunkSenderAccess {
    @Shadow
    private float batchQuota;
    @Shadow
    private float desiredChunksPerTick;
    @Shadow
    @Final
    private boolean memoryConnection;
    @Shadow
    private int unacknowledgedBatches;
    @Shadow
    private int maxUnacknowledgedBatches;
    /**
     * Vanilla's acknowledgement callback gets no player, so the last one seen by a send or a cube
     * batch is kept here. It stays null until one of those runs.
     */
    @Unique
    @Nullable
    private ServerPlayer mc3$player;
    @Unique
    private int mc3$batchesBeforeSend;

    @Override
    public float mc3$getBatchQuota() {
        return batchQuota;
    }

    @Override
    public float mc3$getDesiredChunksPerTick() {
        return desiredChunksPerTick;
    }

    @Override
    public boolean mc3$isMemoryConnection() {
        return memoryConnection;
    }

    @Override
    public int mc3$getUnacknowledgedBatches() {
        return unacknowledgedBatches;
    }

    @Override
    public int mc3$getMaxUnacknowledgedBatches() {
        return maxUnacknowledgedBatches;
    }

    @Override
    public void mc3$countCubeBatch(ServerPlayer player) {
        mc3$player = player;
        // Counting in vanilla's own field makes the comparison against maxUnacknowledgedBatches
        // include cube batches too.
        unacknowledgedBatches++;
    }

    @Inject(method = "sendNextChunks", at = @At("HEAD"))
    private void mc3$beforeSend(ServerPlayer player, CallbackInfo callback) {
        mc3$player = player;
        // Snapshot taken before vanilla runs, compared with the counter when the method returns.
        mc3$batchesBeforeSend = unacknowledgedBatches;
    }

    @Inject(method = "sendNextChunks", at = @At("RETURN"))
    private void mc3$afterSend(ServerPlayer player, CallbackInfo callback) {
        // A higher count means vanilla sent at least one batch during this call.
        if (unacknowledgedBatches > mc3$batchesBeforeSend) {
            CubeTracker.onVanillaBatchSent(player);
        }
    }

    @Inject(method = "onChunkBatchReceivedByClient", at = @At("HEAD"))
    private void mc3$onBatchReceived(float desiredChunksPerTick, CallbackInfo callback) {
        // Acknowledgements that arrive before any send or cube batch are not passed on.
        if (mc3$player != null) {
            CubeTracker.onBatchAcknowledged(mc3$player);
        }
    }
}
