// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** java.util.Random's LCG; the other RandomSource methods are built on {@link #next(int)}. */
public class LegacyRandomSource implements RandomSource {
    /**
     * A plain long, where Minecraft keeps the seed in an atomic and throws when two threads
     * advance it at once; this stub makes no such check.
     */
    private long seed;
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    public void setSeed(long seed) {
        this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        this.haveNextNextGaussian = false;
    }

    public int next(int bits) {
        seed = seed * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
        return (int) (seed >> 48 - bits);
    }

    public int nextInt() {
        return next(32);
    }

    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & bound - 1) == 0) {
            return (int) ((long) bound * next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    public long nextLong() {
        return ((long) next(32) << 32) + next(32);
    }

    public boolean nextBoolean() {
        return next(1) != 0;
    }

    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 1.110223E-16F;
    }

    public double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double a;
        double b;
        double s;
        do {
            a = 2.0 * nextDouble() - 1.0;
            b = 2.0 * nextDouble() - 1.0;
            s = a * a + b * b;
        } while (s >= 1.0 || s == 0.0);
        double m = Math.sqrt(-2.0 * Math.log(s) / s);
        nextNextGaussian = b * m;
        haveNextNextGaussian = true;
        return a * m;
    }
}
