// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface ScheduledTickAccess {
    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay, TickPriority priority);

    default <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay) {
        return createTick(pos, type, delay, TickPriority.NORMAL);
    }
}
