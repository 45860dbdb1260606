// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends CommonLevelAccessor, ScheduledTickAccess {
    long getGameTime();

    long nextSubTickCount();

    RandomSource getRandom();

    @Override
    default <T> ScheduledTick<T> createTick(BlockPos pos, T type, int delay, TickPriority priority) {
        return new ScheduledTick<>(type, pos, getGameTime() + delay, priority, nextSubTickCount());
    }
}
