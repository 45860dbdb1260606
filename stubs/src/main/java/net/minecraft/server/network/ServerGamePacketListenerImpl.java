// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not served): a player's connection whose
// far end is a stand-in client: payloads really go through their registered codecs to bytes and back, and are logged.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Minecraft's listener, send never touches a network: each packet is recorded in memory,
 * and the chunk sender is always built with memoryConnection false.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final PlayerChunkSender chunkSender;
    private final MinecraftServer server;
    private final List<Object> received = new ArrayList<>();
    private final Map<String, Integer> receivedCounts = new TreeMap<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        this.chunkSender = new PlayerChunkSender(false);
        player.connection = this;
    }

    /** Delivers to the stand-in client: a custom payload arrives as the client would decode it from the wire. */
    public void send(Packet<?> packet) {
        Object delivered = packet instanceof ClientboundCustomPayloadPacket custom
                ? transfer(custom.payload()) : packet;
        String key = delivered instanceof CustomPacketPayload payload
                ? payload.type().id().toString() : delivered.getClass().getSimpleName();
        synchronized (received) {
            received.add(delivered);
            receivedCounts.merge(key, 1, Integer::sum);
        }
        if (packet instanceof ClientboundChunkBatchFinishedPacket) {
            // The client acknowledges each batch, asking for its usual rate.
            server.execute(() -> chunkSender.onChunkBatchReceivedByClient(9.0F));
        }
    }

    /** Everything the client has received so far, in order. */
    public List<Object> receivedPackets() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    /** Counts of received packets by payload id (or packet class name). */
    public Map<String, Integer> receivedCounts() {
        synchronized (received) {
            return new TreeMap<>(receivedCounts);
        }
    }

    @SuppressWarnings("unchecked")
    private CustomPacketPayload transfer(CustomPacketPayload payload) {
        var registry = PayloadTypeRegistry.playS2C();
        var id = payload.type().id();
        var entry = registry.get(id);
        if (entry == null) {
            throw new IllegalStateException("Payload " + id + " has no registered codec");
        }
        var buffer = new RegistryFriendlyByteBuf(server.registryAccess());
        buffer.writeIdentifier(id);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buffer, payload);
        var readId = buffer.readIdentifier();
        var decoded = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.get(readId).codec()).decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
