// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket (not served): opens a batch.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundChunkBatchStartPacket() implements Packet<Object> {
    public static final ClientboundChunkBatchStartPacket INSTANCE = new ClientboundChunkBatchStartPacket();
}
