// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (not served): a block
// entity's update data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<Object> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Minecraft's create uses getUpdateTag here, not saveWithoutMetadata.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(),
                blockEntity.saveWithoutMetadata(blockEntity.getLevel().registryAccess()));
    }
}
