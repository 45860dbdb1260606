// Stand-in for Minecraft's net.minecraft.world.ticks.TickContainerAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.ticks;

import java.util.stream.Stream;

public interface TickContainerAccess<T> extends TickAccess<T> {
    Stream<ScheduledTick<T>> getAll();
}
