// Stand-in for Minecraft's net.minecraft.world.ticks.ProtoChunkTicks (not served): plain, only what mc3 calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

public class ProtoChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public synchronized void schedule(ScheduledTick<T> tick) {
        if (!hasScheduledTick(tick.pos(), tick.type())) ticks.add(tick);
    }

    @Override
    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : ticks) {
            if (tick.type() == type && tick.pos().equals(pos)) return true;
        }
        return false;
    }

    @Override
    public synchronized int count() {
        return ticks.size();
    }

    @Override
    public synchronized Stream<ScheduledTick<T>> getAll() {
        return List.copyOf(ticks).stream();
    }
}
