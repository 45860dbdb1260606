// Stand-in for Minecraft's net.minecraft.world.ticks.ProtoChunkTicks (not served): plain, only what mc3 calls.
package net.minecraft.world.ticks;

/** The stand-in keeps a generating chunk's ticks as a loaded chunk keeps them. */
public class ProtoChunkTicks<T> extends LevelChunkTicks<T> {
}
