/*
 * Exposes one layer's noise generator to structure placement in world coordinates by adding the
 * layer's shift to every height it reports and shifting base columns up by the same amount. Height
 * queries go to the wrapped generator over the layer's own generation span with the stored random
 * state, whatever accessor and random state the caller passes. Codec, carving, surface, mob
 * spawning and noise filling each throw UnsupportedOperationException, so the object cannot be
 * serialized or used to generate chunks.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * One layer's delegate presented in world coordinates, for structure pieces placed at world Y:
 * heights, sea level and columns are shifted by the layer's shift. It generates nothing.
 */
public final class LayerStructureGenerator extends ChunkGenerator {
    private final Layer layer;
    private final NoiseBasedChunkGenerator delegate;
    /**
     * Native span that every height and column query on the delegate uses in place of the caller's
     * accessor.
     */
    private final LayerHeightAccessor generationAccessor;
    /**
     * Random state for the delegate; the parameters of the same name on the overrides are ignored.
     */
    private final RandomState randomState;

    public LayerStructureGenerator(LayeredBiomeSource biomeSource, Layer layer, NoiseBasedChunkGenerator delegate,
                                   LayerHeightAccessor generationAccessor, RandomState randomState) {
        super(biomeSource);
        this.layer = layer;
        this.delegate = delegate;
        this.generationAccessor = generationAccessor;
        this.randomState = randomState;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        throw unsupported();
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        throw unsupported();
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
        throw unsupported();
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        throw unsupported();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        throw unsupported();
    }

    @Override
    public int getGenDepth() {
        return layer.generationHeight();
    }

    @Override
    public int getMinY() {
        // World min Y is the native generation min plus the shift, so a min of -64 with a shift of
        // 320 gives 256.
        return layer.generationMinY() + layer.shift();
    }

    @Override
    public int getSeaLevel() {
        return delegate.getSeaLevel() + layer.shift();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
                             RandomState randomState) {
        // Native surface height from the delegate, lifted into world Y by the shift.
        return delegate.getBaseHeight(x, z, type, generationAccessor, this.randomState) + layer.shift();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        NoiseColumn nativeColumn = delegate.getBaseColumn(x, z, generationAccessor, this.randomState);
        // One entry per native block of the generation span, copied bottom to top starting at
        // generationMinY.
        BlockState[] states = new BlockState[layer.generationHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = nativeColumn.getBlock(layer.generationMinY() + i);
        }
        // Same blocks, indexed from the shifted min Y, so world Y queries on the column land on
        // the matching native block.
        return new NoiseColumn(layer.generationMinY() + layer.shift(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
        // Feet position is moved down by the shift into native Y before the delegate reports on
        // it.
        delegate.addDebugScreenInfo(result, this.randomState, feetPos.offset(0, -layer.shift(), 0));
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("A layer structure generator only serves structure placement");
    }
}
