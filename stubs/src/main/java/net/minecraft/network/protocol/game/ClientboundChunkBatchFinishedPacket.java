// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket (not served): closes a
// batch; the client acknowledges it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundChunkBatchFinishedPacket(int batchSize) implements Packet<Object> {
}
