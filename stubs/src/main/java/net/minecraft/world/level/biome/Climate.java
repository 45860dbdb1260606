// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** The stand-in climate sampler only carries the world seed; biome sources sample what they need from it. */
    public record Sampler(long seed) {
    }

    public record ParameterPoint() {
    }
}
