// Stand-in for Minecraft's net.minecraft.world.level.chunk.UpgradeData (not served): plain, only what mc3 calls.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }

    public boolean isEmpty() {
        // Always true here, unlike Minecraft's upgrade data.
        return true;
    }
}
