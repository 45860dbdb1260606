// Stand-in for Minecraft's net.minecraft.world.level.levelgen.XoroshiroRandomSource (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Xoroshiro128++ seeded like vanilla (Stafford-13 mixed seed halves); other methods come from the LCG-style base. */
public class XoroshiroRandomSource extends LegacyRandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) {
        super(seed);
    }

    public XoroshiroRandomSource(long lo, long hi) {
        super(0L);
        this.lo = lo;
        this.hi = hi;
        if ((lo | hi) == 0L) {
            this.lo = RandomSupport.GOLDEN_RATIO_64;
            this.hi = RandomSupport.SILVER_RATIO_64;
        }
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }

    @Override
    public void setSeed(long seed) {
        long unmixed = seed ^ RandomSupport.SILVER_RATIO_64;
        lo = RandomSupport.mixStafford13(unmixed);
        hi = RandomSupport.mixStafford13(unmixed + RandomSupport.GOLDEN_RATIO_64);
        if ((lo | hi) == 0L) {
            lo = RandomSupport.GOLDEN_RATIO_64;
            hi = RandomSupport.SILVER_RATIO_64;
        }
    }

    @Override
    public long nextLong() {
        long l = lo;
        long h = hi;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        hi = Long.rotateLeft(h, 28);
        return result;
    }

    @Override
    public int next(int bits) {
        return (int) (nextLong() >>> 64 - bits);
    }
}
