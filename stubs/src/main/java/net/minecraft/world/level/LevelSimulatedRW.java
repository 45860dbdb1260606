// Stand-in for Minecraft's net.minecraft.world.level.LevelSimulatedRW (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

public interface LevelSimulatedRW extends LevelSimulatedReader, LevelWriter {
}
