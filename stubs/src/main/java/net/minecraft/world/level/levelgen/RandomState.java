// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Per-seed generation state. The stand-in "noise" is a smooth 2D value noise giving the terrain height. */
public final class RandomState {
    private final NoiseGeneratorSettings settings;
    private final long seed;
    private final Climate.Sampler sampler;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        // This stub ignores the noise-parameter getter, unlike Minecraft, whose create uses those
        // noises to build its density and climate samplers.
        return new RandomState(settings, seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public long legacyLevelSeed() {
        return seed;
    }

    /** Top solid block Y (generator coordinates) of the stand-in terrain at a column: about sea level - 10 .. + 16. */
    int surfaceY(int seaLevel, int x, int z) {
        return seaLevel + 3 + (int) Math.floor(10.0 * valueNoise(x, z, 64, 1L) + 3.0 * valueNoise(x, z, 16, 2L));
    }

    private double valueNoise(int x, int z, int cell, long salt) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * cell) / (double) cell);
        double fz = smooth((z - cz * cell) / (double) cell);
        double top = lerp(fx, corner(cx, cz, salt), corner(cx + 1, cz, salt));
        double bottom = lerp(fx, corner(cx, cz + 1, salt), corner(cx + 1, cz + 1, salt));
        return lerp(fz, top, bottom);
    }

    private double corner(int cx, int cz, long salt) {
        long h = RandomSupport.mixStafford13(seed ^ salt * RandomSupport.SILVER_RATIO_64
                ^ cx * RandomSupport.GOLDEN_RATIO_64 ^ cz * 0xC2B2AE3D27D4EB4FL);
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    NoiseGeneratorSettings settings() {
        return settings;
    }
}
