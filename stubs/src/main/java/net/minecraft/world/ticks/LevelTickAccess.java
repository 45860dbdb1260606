// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTickAccess (not served): plain, only what mc3 calls.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> extends TickAccess<T> {
}
