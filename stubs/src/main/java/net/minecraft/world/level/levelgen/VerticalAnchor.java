// Stand-in for Minecraft's net.minecraft.world.level.levelgen.VerticalAnchor (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(int y) {
        return context -> y;
    }

    static VerticalAnchor aboveBottom(int offset) {
        return context -> context.getMinGenY() + offset;
    }

    static VerticalAnchor belowTop(int offset) {
        return context -> context.getMinGenY() + context.getGenDepth() - 1 - offset;
    }

    static VerticalAnchor bottom() {
        return aboveBottom(0);
    }

    static VerticalAnchor top() {
        return belowTop(0);
    }
}
