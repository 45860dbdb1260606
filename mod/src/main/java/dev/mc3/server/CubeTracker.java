/*
 * Gives each player a Sender that turns the player's position and view distance into a cylinder of
 * cubes, retains and requests those cubes in the level's repository, and prepares payload
 * snapshots as futures. Finished snapshots go out in batches framed by the chunk-batch start and
 * finish packets. Each tick runs in a fixed order: update the view, flush queued forget messages,
 * start preparations for queued cubes that are ready, then send finished payloads if vanilla's
 * window of unacknowledged batches has room. Acknowledgements pop a deque of batches in send
 * order, and vanilla column batches push empty entries so the two kinds stay aligned. Block and
 * light changes arrive through broadcastChanges: block changes go only to clients holding the
 * cube's current payload, and a light change queues a resend of the whole cube.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Streams cubes to players. Each player's sender retains the cubes of its view in the level's
 * repository, sends each one once it is a ready resident, forgets those that leave the view, and
 * counts a cube delivered when the client acknowledges the batch that carried it. Cube batches share
 * the connection's chunk-batch acknowledgements with vanilla columns, in send order. Server thread only.
 */
public final class CubeTracker {
    /**
     * Entries are created on demand by sender() and removed only by onDisconnect, which also
     * releases what the sender retained.
     */
    private static final Map<ServerPlayer, Sender> SENDERS = new ConcurrentHashMap<>();

    private CubeTracker() {
    }

    public static Sender sender(ServerPlayer player) {
        return SENDERS.computeIfAbsent(player, Sender::new);
    }

    /** Per level tick: updates every player's view and sends what is ready, within the per-tick budget. */
    public static void tick(ServerLevel level) {
        // Caps each player's requested view distance inside Sender.tick.
        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            sender(player).tick(level, viewDistance);
        }
    }

    public static void onDisconnect(ServerPlayer player) {
        Sender sender = SENDERS.remove(player);
        if (sender != null) {
            sender.releaseAll();
        }
    }

    public static void onResidentReady(ServerLevel level, CubePos position) {
        for (ServerPlayer player : level.players()) {
            if (isTracking(player, level, position)) {
                // Unblocks a cube whose preparation failed, so startPreparations can try it again;
                // the earlier failure already put it back in pending. get cannot return null here
                // because isTracking found a sender.
                SENDERS.get(player).failureBlocked.remove(position);
            }
        }
    }

    public static boolean isTracking(ServerPlayer player, ServerLevel level, CubePos position) {
        Sender sender = SENDERS.get(player);
        return sender != null && sender.level == level && sender.tracked.contains(position);
    }

    /** Queues a resend of every cube the player was sent, and retries cubes whose preparation failed. */
    public static void healCubeView(ServerPlayer player, ServerLevel level) {
        Sender sender = sender(player);
        // Acts only on the level the sender currently tracks.
        if (sender.level != level) {
            return;
        }
        // Both unacknowledged and delivered cubes are queued, so everything the client may hold is
        // sent again.
        sender.refreshPending.addAll(sender.sentBatch.keySet());
        sender.refreshPending.addAll(sender.delivered);
        sender.failureBlocked.clear();
        // In-flight snapshots are marked stale, so their results are discarded and prepared again
        // instead of being sent as they are.
        sender.staleInFlight.addAll(sender.preparing.keySet());
        traffic("heal {}: {} cubes queued for resend", player, sender.refreshPending.size());
    }

    /**
     * Sends a column's drained block changes to the players that hold each changed cube, and resends the
     * cubes whose light changed to the players that were sent them (the cube payload carries the light).
     */
    public static void broadcastChanges(ServerLevel level, ChunkPos column, SparseSectionChanges changes) {
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        // Keys are cube Ys within the column and values are packed cube-local cells.
        for (Int2ObjectMap.Entry<ShortSet> entry : changes.drainBlocks().int2ObjectEntrySet()) {
            CubePos position = CubePos.of(column.x(), entry.getIntKey(), column.z());
            ResidentCube cube = repository.getReferencedResidentOrNull(position);
            // A cube that is not a referenced resident has no holder among the players, so its
            // changes are skipped.
            if (cube == null) {
                continue;
            }
            List<CubeBlockUpdatesPayload.BlockUpdate> updates = new ArrayList<>();
            for (short local : entry.getValue()) {
                // Unpacks the cell as x from bits 8-11, z from bits 4-7 and y from bits 0-3: 0x3A5
                // gives x 3, y 5, z 10.
                updates.add(new CubeBlockUpdatesPayload.BlockUpdate(local, Block.BLOCK_STATE_REGISTRY.getId(
                        cube.getBlockState(local >> 8 & 15, local & 15, local >> 4 & 15))));
            }
            sendBlockUpdates(level, new CubeBlockUpdatesPayload(position, updates));
        }
        // Light is not sent incrementally; the whole cube payload is resent because it carries the
        // light.
        for (int cubeY : changes.drainLightSections()) {
            CubePos position = CubePos.of(column.x(), cubeY, column.z());
            for (Sender sender : SENDERS.values()) {
                if (sender.level != level) {
                    continue;
                }
                // A snapshot being prepared may predate the light change, so it is marked stale. A
                // cube that was already sent is queued for a resend. A cube never sent needs
                // nothing, because its first payload will carry the new light.
                if (sender.preparing.containsKey(position)) {
                    sender.staleInFlight.add(position);
                } else if (sender.hasSent(position)) {
                    sender.refreshPending.add(position);
                }
            }
        }
    }

    /** Sends block changes of a cube to the players whose client holds that cube. */
    static void sendBlockUpdates(ServerLevel level, CubeBlockUpdatesPayload payload) {
        for (ServerPlayer player : level.players()) {
            // Each holder gets the changes as they are; others either get the cube later with the
            // change included or do not hold it.
            if (isReadyForIncrementalUpdates(player, level, payload.cube())) {
                Mc3Networking.sendCubeBlockUpdates(player, payload);
            }
        }
    }

    /**
     * True when the client holds the cube's current payload, so single block changes may follow. A cube whose
     * payload is being prepared is marked stale instead, so it is prepared again with the change.
     */
    public static boolean isReadyForIncrementalUpdates(ServerPlayer player, ServerLevel level, CubePos position) {
        Sender sender = SENDERS.get(player);
        if (sender == null || sender.level != level) {
            return false;
        }
        // This check has a side effect: the in-flight snapshot may lack the change, so it is
        // marked stale and prepared again.
        if (sender.preparing.containsKey(position)) {
            sender.staleInFlight.add(position);
            return false;
        }
        // Counts unacknowledged cubes as held, because the payload was already written to the
        // connection ahead of any update. A cube waiting for a resend is excluded, since the
        // resend will carry the change.
        return sender.hasSent(position) && !sender.refreshPending.contains(position);
    }

    /** Called by the chunk-sender mixin when the client acknowledges the oldest outstanding batch. */
    public static void onBatchAcknowledged(ServerPlayer player) {
        Sender sender = SENDERS.get(player);
        if (sender != null) {
            sender.acknowledgeOldestBatch();
        }
    }

    /** Called by the chunk-sender mixin when vanilla sends a column batch on the same connection. */
    public static void onVanillaBatchSent(ServerPlayer player) {
        // The client acknowledges cube and column batches alike, so an empty entry keeps the deque
        // aligned with the client's acknowledgement order.
        sender(player).batches.addLast(List.of());
    }

    private static void traffic(String message, Object... arguments) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC3-TRAFFIC " + message, arguments);
        }
    }

    public record DebugSnapshot(int pending, int refreshPending, int sent, int delivered, int pendingForgets,
            int preparing, int terminalPreparationFailures, long repeatedTerminalFailures,
            int unacknowledgedBatches) {
    }

    public record DebugCubeState(boolean sent, boolean pending, boolean refreshPending, boolean forgetPending,
            boolean preparing, boolean staleInFlight, boolean deferred, boolean failureBlocked,
            boolean currentAcknowledged) {
    }

    /** One player's cube view and delivery state. */
    public static final class Sender {
        private final ServerPlayer player;
        @Nullable
        private ServerLevel level;
        @Nullable
        private CubeTrackingView view;
        private final Set<CubePos> tracked = new HashSet<>();
        /**
         * Cubes awaiting their first send, kept in insertion order, which updateView makes nearest
         * first.
         */
        private final Set<CubePos> pending = new LinkedHashSet<>();
        /**
         * Cubes to resend; startPreparations serves this queue before pending.
         */
        private final Set<CubePos> refreshPending = new LinkedHashSet<>();
        private final Map<CubePos, CompletableFuture<CubeWithLightV2Payload>> preparing = new HashMap<>();
        /**
         * Cubes whose in-flight snapshot is outdated; its result is discarded and the cube goes
         * back to refreshPending.
         */
        private final Set<CubePos> staleInFlight = new HashSet<>();
        /**
         * Finished snapshots held back by the budget during the latest sendPrepared; rebuilt on
         * each call.
         */
        private final Set<CubePos> deferred = new HashSet<>();
        /**
         * Cubes whose preparation failed; they stay queued in pending, and startPreparations skips
         * them until onResidentReady or healCubeView clears the mark.
         */
        private final Set<CubePos> failureBlocked = new HashSet<>();
        private final Map<CubePos, Integer> failures = new HashMap<>();
        // Sent and not acknowledged yet, by the batch that carried it; delivered once acknowledged.
        private final Map<CubePos, List<CubePos>> sentBatch = new HashMap<>();
        private final Set<CubePos> delivered = new HashSet<>();
        private final Set<CubePos> pendingForgets = new LinkedHashSet<>();
        // Outstanding batches on the connection in send order; vanilla column batches carry no cubes.
        private final ArrayDeque<List<CubePos>> batches = new ArrayDeque<>();
        /**
         * Total failed preparations for this sender; failures holds the same count per cube.
         */
        private int terminalPreparationFailures;

        private Sender(ServerPlayer player) {
            this.player = player;
        }

        public boolean hasSent(CubePos position) {
            return sentBatch.containsKey(position) || delivered.contains(position);
        }

        public DebugSnapshot debugSnapshot() {
            // Counts the cubes that failed more than once, not the total number of repeats.
            long repeated = failures.values().stream().filter(count -> count > 1).count();
            // sentBatch and delivered never hold the same cube, so their sizes add up to the sent
            // count.
            return new DebugSnapshot(pending.size(), refreshPending.size(), sentBatch.size() + delivered.size(),
                    delivered.size(), pendingForgets.size(), preparing.size(), terminalPreparationFailures, repeated,
                    (int) batches.stream().filter(batch -> !batch.isEmpty()).count());
        }

        public DebugCubeState debugCubeState(CubePos position) {
            return new DebugCubeState(hasSent(position), pending.contains(position),
                    refreshPending.contains(position), pendingForgets.contains(position),
                    preparing.containsKey(position), staleInFlight.contains(position), deferred.contains(position),
                    failureBlocked.contains(position), delivered.contains(position));
        }

        private void tick(ServerLevel current, int serverViewDistance) {
            // On a level change, everything retained in the old level is released before the new
            // view is built.
            if (level != current) {
                releaseAll();
                level = current;
            }
            LevelCubeRepository repository = LevelCubeRepository.get(current);
            // The requested distance is clamped to 2 through the server's distance, and the
            // horizontal radius adds one: a request of 12 on a server set to 10 gives a radius of
            // 11.
            int horizontal = Mth.clamp(player.requestedViewDistance(), 2, serverViewDistance);
            CubeTrackingView next = CubeTrackingView.of(
                    CubePos.ofBlock(player.getBlockX(), player.getBlockY(), player.getBlockZ()),
                    horizontal + 1, Cubic.verticalViewDistance(horizontal));
            // Records compare by value, so the view is rebuilt only when the centre cube or a
            // radius changes.
            if (!next.equals(view)) {
                updateView(repository, next);
            }
            // Forget messages draw on the budget first, and what is left caps the cubes in this
            // tick's batch: a budget of 64 with 10 queued forgets leaves 54.
            int budget = Mc3Config.get().maxCubeUpdatesPerTick;
            Iterator<CubePos> forgets = pendingForgets.iterator();
            while (budget > 0 && forgets.hasNext()) {
                Mc3Networking.sendForget(player, new ForgetCubePayload(forgets.next()));
                forgets.remove();
                budget--;
            }
            startPreparations(repository);
            var access = (PlayerChunkSenderAccess) (Object) player.connection.chunkSender;
            // While vanilla's window of unacknowledged batches is full, a zero budget sends
            // nothing; finished payloads are only marked deferred.
            sendPrepared(access.mc3$getUnacknowledgedBatches() < access.mc3$getMaxUnacknowledgedBatches() ? budget : 0);
        }

        private void updateView(LevelCubeRepository repository, CubeTrackingView next) {
            view = next;
            // Cubes leaving the view are dropped from every queue and their retain is released.
            for (Iterator<CubePos> iterator = tracked.iterator(); iterator.hasNext(); ) {
                CubePos position = iterator.next();
                if (!next.contains(position)) {
                    iterator.remove();
                    forget(position);
                    repository.release(position);
                }
            }
            List<CubePos> added = new ArrayList<>();
            CubePos centre = next.center();
            int radius = next.horizontalRadius();
            for (int x = centre.x() - radius; x <= centre.x() + radius; x++) {
                for (int z = centre.z() - radius; z <= centre.z() + radius; z++) {
                    // Walks the bounding box, and contains keeps only cubes inside the cylinder
                    // and the legal range.
                    for (int y = centre.y() - next.verticalRadius(); y <= centre.y() + next.verticalRadius(); y++) {
                        CubePos position = CubePos.of(x, y, z);
                        if (next.contains(position) && !tracked.contains(position)) {
                            added.add(position);
                        }
                    }
                }
            }
            // Sorts nearest first by three-dimensional distance, so the insertion-ordered pending
            // queue prepares close cubes first.
            added.sort(Comparator.comparingLong(position -> distanceSquared(centre, position)));
            for (CubePos position : added) {
                tracked.add(position);
                // A cube that comes back before its forget message was flushed loses that message,
                // and it is queued for a fresh send.
                pendingForgets.remove(position);
                pending.add(position);
                // Each tracked cube holds exactly one retain, matched by the release when it
                // leaves the view or in releaseAll.
                repository.retain(position);
                repository.getOrGenerate(position);
            }
            LayerGenerationManager bands = LayerGenerationManager.getIfPresentOrNull(level);
            if (bands != null) {
                // The layer generation manager, when the level has one, is told the player's new
                // centre and view.
                bands.updatePlayer(player.getUUID(), centre, next);
            }
            traffic("view {} at {}: tracking {} cubes, {} new", player, centre, tracked.size(), added.size());
        }

        private void forget(CubePos position) {
            pending.remove(position);
            refreshPending.remove(position);
            preparing.remove(position);
            staleInFlight.remove(position);
            deferred.remove(position);
            failureBlocked.remove(position);
            // The non-short-circuit | makes both removals run. A forget message is queued only if
            // the client was sent the cube, whether or not it acknowledged it.
            if (sentBatch.remove(position) != null | delivered.remove(position)) {
                pendingForgets.add(position);
            }
        }

        private void startPreparations(LevelCubeRepository repository) {
            LayerGenerationManager bands = LayerGenerationManager.getIfPresentOrNull(level);
            // refreshPending is walked first, so resends start preparing before first sends.
            for (Set<CubePos> queue : List.of(refreshPending, pending)) {
                for (Iterator<CubePos> iterator = queue.iterator(); iterator.hasNext(); ) {
                    CubePos position = iterator.next();
                    // A cube that is already preparing, blocked, not a referenced resident, or not
                    // ready for delivery in its decoration layer stays queued and is checked again
                    // next tick.
                    if (preparing.containsKey(position) || failureBlocked.contains(position)
                            || !repository.isReferencedResident(position)
                            || bands != null && !bands.isCubeDecorationReadyForDelivery(position)) {
                        continue;
                    }
                    iterator.remove();
                    preparing.put(position, repository.payloadSnapshot(position));
                }
            }
        }

        private void sendPrepared(int budget) {
            List<CubePos> batch = new ArrayList<>();
            List<CubeWithLightV2Payload> payloads = new ArrayList<>();
            deferred.clear();
            for (Iterator<Map.Entry<CubePos, CompletableFuture<CubeWithLightV2Payload>>> iterator =
                    preparing.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<CubePos, CompletableFuture<CubeWithLightV2Payload>> entry = iterator.next();
                CubePos position = entry.getKey();
                CompletableFuture<CubeWithLightV2Payload> future = entry.getValue();
                if (!future.isDone()) {
                    continue;
                }
                // A failed snapshot is counted, blocked and put back in pending, so it waits there
                // until it is unblocked.
                if (future.isCompletedExceptionally()) {
                    iterator.remove();
                    terminalPreparationFailures++;
                    failures.merge(position, 1, Integer::sum);
                    failureBlocked.add(position);
                    pending.add(position);
                    traffic("preparation of {} for {} failed", position, player);
                    continue;
                }
                // The budget check comes before the staleness check, so a finished but stale
                // snapshot beyond the budget also stays in preparing, marked deferred.
                if (batch.size() >= budget) {
                    deferred.add(position);
                    continue;
                }
                iterator.remove();
                // The stale result is dropped and the cube requeued, so a newer snapshot replaces
                // it.
                if (staleInFlight.remove(position)) {
                    refreshPending.add(position);
                    continue;
                }
                batch.add(position);
                payloads.add(future.join());
            }
            if (batch.isEmpty()) {
                return;
            }
            ((PlayerChunkSenderAccess) (Object) player.connection.chunkSender).mc3$countCubeBatch(player);
            player.connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
            payloads.forEach(payload -> Mc3Networking.sendCube(player, payload));
            // This list instance is what sentBatch maps to and what acknowledgeOldestBatch
            // compares by identity.
            batches.addLast(batch);
            for (CubePos position : batch) {
                // A resent cube moves from delivered back to unacknowledged under the new batch.
                delivered.remove(position);
                sentBatch.put(position, batch);
            }
            player.connection.send(new ClientboundChunkBatchFinishedPacket(batch.size()));
            traffic("sent {} cubes to {}", batch.size(), player);
        }

        private void acknowledgeOldestBatch() {
            List<CubePos> batch = batches.pollFirst();
            if (batch == null) {
                return;
            }
            for (CubePos position : batch) {
                // Compares by identity, so a cube resent in a later batch stays unacknowledged
                // until that batch is acknowledged: a cube sent in A and again in B is not
                // delivered by A's acknowledgement. Empty vanilla entries change nothing.
                if (sentBatch.get(position) == batch) {
                    sentBatch.remove(position);
                    delivered.add(position);
                }
            }
        }

        private void releaseAll() {
            if (level != null) {
                LayerGenerationManager bands = LayerGenerationManager.getIfPresentOrNull(level);
                if (bands != null) {
                    bands.removePlayer(player.getUUID());
                }
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                // Every tracked cube gets its queued state dropped and its retain released; if the
                // level has no repository, only the local state is cleared.
                for (CubePos position : List.copyOf(tracked)) {
                    forget(position);
                    if (repository != null) {
                        repository.release(position);
                    }
                }
            }
            tracked.clear();
            // Queued forget messages are dropped too, so none reach the client for the old level.
            pendingForgets.clear();
            view = null;
        }

        private static long distanceSquared(CubePos a, CubePos b) {
            // Differences are taken in long arithmetic so squaring them cannot overflow int.
            long dx = a.x() - b.x();
            long dy = a.y() - b.y();
            long dz = a.z() - b.z();
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
