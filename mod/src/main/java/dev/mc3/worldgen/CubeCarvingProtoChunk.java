/*
 * Marks a scratch window as one that can be carved. It adds no state to CubeNoiseProtoChunk, but
 * CubeCarver.apply accepts only this type.
 */
package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

/** A terrain-batch scratch window that goes through noise, surface and {@link CubeCarver}. */
final class CubeCarvingProtoChunk extends CubeNoiseProtoChunk {
    CubeCarvingProtoChunk(ChunkPos pos, LevelHeightAccessor window, PalettedContainerFactory containerFactory,
                          @Nullable BlendingData blendingData) {
        super(pos, window, containerFactory, blendingData);
    }
}
