package dev.mc3.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

/** How a layer's noise settings relate to its vertical span. */
public enum LayerVerticalMode {
    /** The noise settings are used unchanged; the layer clips the vanilla span. */
    LEGACY_CLIPPED,
    /** The noise span is resized to the layer's padded span, in generator coordinates. */
    TRANSLATED;

    /**
     * Only the exact lower-case name matches, so "translated" decodes and "TRANSLATED" is an
     * error.
     */
    public static final Codec<LayerVerticalMode> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (LayerVerticalMode mode : values()) {
            if (mode.serializedName().equals(name)) {
                return DataResult.success(mode);
            }
        }
        return DataResult.error(() -> "Unknown layer vertical mode: " + name);
    }, LayerVerticalMode::serializedName);

    private String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
