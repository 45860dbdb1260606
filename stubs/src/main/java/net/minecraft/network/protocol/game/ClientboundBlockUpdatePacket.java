// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (not served): the block change the stand-in server sends.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<Object> {
}
