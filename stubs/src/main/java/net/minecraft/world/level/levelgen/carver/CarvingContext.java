// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.CarvingContext (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class CarvingContext extends WorldGenerationContext {
    public CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess, LevelHeightAccessor level,
                          NoiseChunk noiseChunk, RandomState randomState, SurfaceRules.RuleSource surfaceRule) {
        // This stub keeps only the generator and level; Minecraft's CarvingContext also stores the
        // other arguments, e.g. for topMaterial.
        super(generator, level);
    }
}
