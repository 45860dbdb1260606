/*
 * Adds an int to every vanilla ProtoChunk, set and read through LayerNoiseShiftAccess; it starts
 * at 0 and holds the last value set.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerNoiseShiftAccess;

import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ProtoChunk.class)
public abstract class ProtoChunkLayerNoiseShiftMixin implements LayerNoiseShiftAccess {
    @Unique
    private int mc3$layerNoiseShift;

    @Override
    public void mc3$setLayerNoiseShift(int shift) {
        this.mc3$layerNoiseShift = shift;
    }

    @Override
    public int mc3$layerNoiseShift() {
        return mc3$layerNoiseShift;
    }
}
