package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

/** A scratch chunk over a vertical window in generator coordinates, filled by a layer's noise and then read. */
class CubeNoiseProtoChunk extends ProtoChunk {
    CubeNoiseProtoChunk(ChunkPos pos, LevelHeightAccessor window, PalettedContainerFactory containerFactory,
                        @Nullable BlendingData blendingData) {
        // The window accessor sets the section count and bottom, so the chunk holds only the
        // window rows; a fresh scratch chunk needs no upgrade data.
        super(pos, UpgradeData.EMPTY, window, containerFactory, blendingData);
    }
}
