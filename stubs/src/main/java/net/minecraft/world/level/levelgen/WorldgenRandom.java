// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public int next(int bits) {
        return randomSource instanceof LegacyRandomSource legacy ? legacy.next(bits)
                : (int) (randomSource.nextLong() >>> 64 - bits);
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) {
            randomSource.setSeed(seed);
        }
    }

    public long setDecorationSeed(long seed, int minBlockX, int minBlockZ) {
        setSeed(seed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long decorationSeed = minBlockX * a + minBlockZ * b ^ seed;
        setSeed(decorationSeed);
        return decorationSeed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ seed);
    }
}
