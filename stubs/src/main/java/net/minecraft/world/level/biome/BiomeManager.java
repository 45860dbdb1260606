// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/** Block lookups read the quart cell containing the block (no fuzzy zoom). */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    /**
     * biomeZoomSeed is unused by lookups here; Minecraft hashes it into each block lookup.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiomeAtQuart(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int quartX, int quartY, int quartZ) {
        return noiseBiomeSource.getNoiseBiome(quartX, quartY, quartZ);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
