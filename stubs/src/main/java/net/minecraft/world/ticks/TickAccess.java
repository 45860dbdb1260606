// Stand-in for Minecraft's net.minecraft.world.ticks.TickAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface TickAccess<T> {
    void schedule(ScheduledTick<T> tick);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
