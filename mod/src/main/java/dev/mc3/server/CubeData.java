package dev.mc3.server;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

/** One light layer of a section as the light engine holds it. */
public final class CubeData {
    @Nullable
    private final DataLayer layer;

    private CubeData(@Nullable DataLayer layer) {
        this.layer = layer;
    }

    public static CubeData layerData(ThreadedLevelLightEngine lightEngine, LightLayer layer, SectionPos section) {
        // The listener returns null when it holds no layer for the section.
        return new CubeData(lightEngine.getLayerListener(layer).getDataLayerData(section));
    }

    /** A copy of the 2048-byte nibble array, or {@code null} when the engine holds no data. */
    public byte @Nullable [] toLegacyBytes() {
        // Copying first keeps later engine writes out of the returned array.
        return layer == null ? null : layer.copy().getData();
    }
}
