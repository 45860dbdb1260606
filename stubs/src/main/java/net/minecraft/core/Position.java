// Stand-in for Minecraft's net.minecraft.core.Position (not served): plain, only what mc3 calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
