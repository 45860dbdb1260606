package dev.mc3.worldgen;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * One configured vertical layer: vanilla-style terrain from {@code settings} and {@code biomeSource},
 * placed at world Y {@code minY..maxY} (inclusive). World Y = generator Y + {@code shift}. Terrain is
 * generated for the lowest {@code generationHeight} blocks; above that the layer stays air. With a
 * {@code bandHeight} below the generation height, only that native band is generated and it repeats upward.
 */
public record Layer(String stableKey,
                   int minY,
                   int maxY,
                   int shift,
                   LayerVerticalMode verticalMode,
                   boolean primary,
                   Holder<NoiseGeneratorSettings> settings,
                   BiomeSource biomeSource,
                   int generationHeight,
                   int bandHeight,
                   LayerRules rules) {
    /**
     * generation_height defaults to the whole span: min_y 0 and max_y 255 give 256.
     */
    public static final Codec<Layer> CODEC = RecordCodecBuilder.<Layer>create(i -> i.group(
            Codec.STRING.fieldOf("key").forGetter(Layer::stableKey),
            Span.CODEC.forGetter(Span::of),
            LayerVerticalMode.CODEC.optionalFieldOf("vertical_mode", LayerVerticalMode.TRANSLATED).forGetter(Layer::verticalMode),
            Codec.BOOL.optionalFieldOf("primary", false).forGetter(Layer::primary),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(Layer::settings),
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(Layer::biomeSource),
            LayerRules.CODEC.optionalFieldOf("rules", LayerRules.DEFAULT).forGetter(Layer::rules)
    ).apply(i, (key, span, mode, primary, settings, biomes, rules) -> new Layer(key, span.minY(), span.maxY(),
            span.shift(), mode, primary, settings, biomes,
            span.generationHeight().orElse(span.maxY() - span.minY() + 1), span.bandHeight(), rules)))
            .validate(Layer::validate);

    /** The whole stack, sorted by {@code minY}: non-empty, non-overlapping, unique keys, at most one primary. */
    public static final Codec<List<Layer>> STACK_CODEC = CODEC.listOf()
            .xmap(layers -> layers.stream().sorted(Comparator.comparingInt(Layer::minY)).toList(), layers -> layers)
            .validate(Layer::validateStack);

    /** The vertical fields of a layer's JSON object. */
    private record Span(int minY, int maxY, int shift, Optional<Integer> generationHeight, int bandHeight) {
        static final MapCodec<Span> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("min_y").forGetter(Span::minY),
                Codec.INT.fieldOf("max_y").forGetter(Span::maxY),
                Codec.INT.optionalFieldOf("shift", 0).forGetter(Span::shift),
                Codec.INT.optionalFieldOf("generation_height").forGetter(Span::generationHeight),
                Codec.INT.optionalFieldOf("band_height", 0).forGetter(Span::bandHeight)
        ).apply(i, Span::new));

        static Span of(Layer layer) {
            // Always writes generation_height, so a defaulted height and an equal explicit one
            // encode alike.
            return new Span(layer.minY, layer.maxY, layer.shift, Optional.of(layer.generationHeight), layer.bandHeight);
        }
    }

    private static DataResult<Layer> validate(Layer layer) {
        if (layer.stableKey.isBlank()) {
            return DataResult.error(() -> "Layer key must not be blank");
        }
        if (layer.minY > layer.maxY) {
            return DataResult.error(() -> "Layer " + layer.stableKey + ": min_y exceeds max_y");
        }
        // Long arithmetic, so maxY - minY + 1 cannot overflow for extreme bounds.
        if (layer.generationHeight < 1 || layer.generationHeight > (long) layer.maxY - layer.minY + 1) {
            return DataResult.error(() -> "Layer " + layer.stableKey + ": generation_height must be 1.."
                    + ((long) layer.maxY - layer.minY + 1));
        }
        if (layer.bandHeight < 0) {
            return DataResult.error(() -> "Layer " + layer.stableKey + ": band_height must not be negative");
        }
        return DataResult.success(layer);
    }

    private static DataResult<List<Layer>> validateStack(List<Layer> layers) {
        if (layers.isEmpty()) {
            return DataResult.error(() -> "A layered generator needs at least one layer");
        }
        Set<String> keys = new HashSet<>();
        int primaries = 0;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (!keys.add(layer.stableKey)) {
                return DataResult.error(() -> "Duplicate layer key " + layer.stableKey);
            }
            // Decoding sorts the stack by minY, so comparing neighbours is enough; maxY 63 below
            // minY 64 is fine, while 64 and 64 overlap.
            if (i > 0 && layers.get(i - 1).maxY >= layer.minY) {
                Layer below = layers.get(i - 1);
                return DataResult.error(() -> "Layers " + below.stableKey + " and " + layer.stableKey + " overlap");
            }
            if (layer.primary) {
                primaries++;
            }
        }
        if (primaries > 1) {
            return DataResult.error(() -> "At most one layer may be primary");
        }
        return DataResult.success(layers);
    }

    /** Fails when a layer that repeats its native band cannot stamp it section by section. */
    public void requireRepeatableBand() {
        // Bands are stamped as whole sections, so the generator bottom and band_height must both
        // be multiples of 16.
        if (repeatsNativeBand() && ((generationMinY() & 15) != 0 || (bandHeight & 15) != 0)) {
            throw new IllegalStateException("Layer " + stableKey
                    + ": a repeated band needs a section-aligned generator bottom and band_height");
        }
    }

    public boolean contains(int worldY) {
        return worldY >= minY && worldY <= maxY;
    }

    /** Inclusive overlap with {@code minWorldY..maxWorldY}. */
    public boolean intersects(int minWorldY, int maxWorldY) {
        return minWorldY <= maxY && maxWorldY >= minY;
    }

    public int generatorY(int worldY) {
        // A shift of 64 puts world Y 100 at generator Y 36.
        return worldY - shift;
    }

    /** Generator-coordinate bottom of the generated span. */
    public int generationMinY() {
        return minY - shift;
    }

    /** World-Y bounds of the span the layer's noise covers: its generated range. */
    public int paddedMinY() {
        return minY;
    }

    public int paddedMaxY() {
        // min_y 0 with generation height 128 covers world Y 0..127.
        return minY + generationHeight - 1;
    }

    /** Lowest world Y of cube row {@code cubeY} inside the layer; above {@link #maxWritableY} when none is. */
    public int minWritableY(int cubeY) {
        // Cube row 2 in a layer starting at Y 40 gives 40; with maxY 63, row 5 gives 80, above
        // maxWritableY, so the row is empty.
        return Math.max(SectionPos.sectionToBlockCoord(cubeY), minY);
    }

    public int maxWritableY(int cubeY) {
        return Math.min(SectionPos.sectionToBlockCoord(cubeY) + 15, maxY);
    }

    public int minCubeY() {
        return SectionPos.blockToSectionCoord(minY);
    }

    public int maxCubeY() {
        return SectionPos.blockToSectionCoord(maxY);
    }

    public int minSectionY() {
        return minCubeY();
    }

    public int maxSectionY() {
        return maxCubeY();
    }

    public boolean repeatsNativeBand() {
        // A band height of 0 disables repeating, and a band at least the generation height leaves
        // nothing above it to repeat.
        return bandHeight > 0 && bandHeight < generationHeight;
    }

    /** Height of the natively generated span starting at {@link #generationMinY()}. */
    public int nativeHeight() {
        return repeatsNativeBand() ? bandHeight : generationHeight;
    }

    /** Generator section Y from which sections are copies of the band. */
    public int repeatBandEndSectionY() {
        // A generator bottom of 0 and a band of 32 give section 2.
        return SectionPos.blockToSectionCoord(generationMinY() + bandHeight);
    }

    /** Maps a generator Y into the native band; the identity below the band end. */
    public int repeatBandY(int generatorY) {
        int bandMinY = generationMinY();
        if (!repeatsNativeBand() || generatorY < bandMinY + bandHeight) {
            return generatorY;
        }
        // With bottom 0 and band 32, generator Y 70 maps to 6; floorMod keeps the result inside
        // the band.
        return bandMinY + Math.floorMod(generatorY - bandMinY, bandHeight);
    }

    /** Converts a layer-native quart Y to the world quart Y. */
    public int worldQuartY(int nativeQuartY) {
        // floorDiv rounds down: shift -6 gives -2 quarts and shift 6 gives 1.
        return nativeQuartY + Math.floorDiv(shift, 4);
    }

    /**
     * A stable hash of everything that shapes this layer's generated content: its encoded JSON. Registry
     * holders encode without the registries (as ids, or inline), so {@code registryAccess} is not needed.
     */
    public String generationFingerprint(RegistryAccess registryAccess) {
        // Any change to the codec's fields or to the layer's values changes the fingerprint.
        JsonElement json = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Layer[" + stableKey + " y " + minY + ".." + maxY + " shift " + shift + "]";
    }
}
