package dev.mc3.worldgen;

/**
 * The world-minus-generator Y shift of the layer whose noise a proto chunk holds, for code that
 * translates between the two. Implemented on ProtoChunk by ProtoChunkLayerNoiseShiftMixin.
 */
public interface LayerNoiseShiftAccess {
    void mc3$setLayerNoiseShift(int shift);

    /**
     * Example: a layer whose generator Y 0 lies at world Y 256 has a shift of 256.
     */
    int mc3$layerNoiseShift();
}
