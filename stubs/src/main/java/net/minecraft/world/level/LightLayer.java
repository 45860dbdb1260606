// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (not served): plain, only what mc3 calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
