// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TickingBlockEntity (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();

    BlockPos getPos();

    String getType();
}
