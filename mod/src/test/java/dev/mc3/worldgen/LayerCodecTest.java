/*
 * Checks how Layer.STACK_CODEC decodes a JSON array of vertical layers and what a decoded Layer
 * derives from it: world-to-generator heights, per-cube writable ranges, repeated native bands and
 * the generation fingerprint. The last test fills one cube through LayeredChunkGenerator on the
 * vanilla worldgen registries.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.mc3.api.cube.CubePos;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class LayerCodecTest {
    static {
        BuiltInRegistries.REGISTRY.getClass(); // the registries first, as the server boots them
    }

    /**
     * The extra argument is spliced in right after max_y, so it must be empty or start with a
     * comma.
     */
    private static String layer(String key, int minY, int maxY, String extra) {
        return "{\"key\":\"" + key + "\",\"min_y\":" + minY + ",\"max_y\":" + maxY + extra
                + ",\"settings\":\"minecraft:overworld\","
                + "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}";
    }

    private static DataResult<List<Layer>> stack(String... layers) {
        return Layer.STACK_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("[" + String.join(",", layers) + "]"));
    }

    private static Layer one(int minY, int maxY, String extra) {
        return stack(layer("l", minY, maxY, extra)).getOrThrow().getFirst();
    }

    @Test
    void stackDecodesSortedWithDefaultsAndRejectsInvalidLayers() {
        List<Layer> layers = stack(layer("sky", 512, 767, ",\"shift\":576,\"vertical_mode\":\"legacy_clipped\""),
                layer("surface", -64, 319, ",\"primary\":true")).getOrThrow();
        // The input lists sky first, yet decoding orders by height. Unset fields default to
        // translated mode, shift 0, band height 0, and a generation height of the full span, 319 -
        // (-64) + 1 = 384.
        assertEquals(List.of("surface", "sky"), layers.stream().map(Layer::stableKey).toList());
        Layer surface = layers.getFirst();
        Layer sky = layers.getLast();
        assertTrue(surface.primary() && !sky.primary());
        assertEquals(List.of(LayerVerticalMode.TRANSLATED, LayerVerticalMode.LEGACY_CLIPPED),
                List.of(surface.verticalMode(), sky.verticalMode()));
        assertEquals(List.of(384, 0, 576, 0), List.of(surface.generationHeight(), surface.shift(), sky.shift(), sky.bandHeight()));

        String valid = layer("a", 0, 15, "");
        // Each stack breaks one rule: it is empty, overlaps at y 15, repeats a key, has two
        // primaries, has a blank key, has min above max, has generation height 0, or has height 17
        // over a 16-block span or a negative band.
        for (DataResult<List<Layer>> invalid : List.of(
                stack(),
                stack(valid, layer("b", 15, 31, "")),
                stack(valid, layer("a", 16, 31, "")),
                stack(layer("a", 0, 15, ",\"primary\":true"), layer("b", 16, 31, ",\"primary\":true")),
                stack(layer(" ", 0, 15, "")),
                stack(layer("a", 16, 15, "")),
                stack(layer("a", 0, 15, ",\"generation_height\":0")),
                stack(layer("a", 0, 15, ",\"generation_height\":17")),
                stack(layer("a", 0, 15, ",\"band_height\":-1")))) {
            assertTrue(invalid.error().isPresent());
        }
        assertTrue(stack(valid, layer("b", 16, 31, ",\"primary\":true")).error().isEmpty());
    }

    @Test
    void coordinatesFollowShiftSectionsAndTheGeneratedSpan() {
        Layer layer = one(-24, 100, ",\"shift\":-6,\"generation_height\":64");
        // Generator y is world y minus shift, -24 - (-6) = -18, and quart 0 sits at (0 - 6) >> 2 =
        // -2. Cubes run from -24 >> 4 = -2 to 100 >> 4 = 6, and 39 matches the top generated y,
        // -18 + 64 - 1 = 45, shifted back by -6.
        assertEquals(List.of(-18, -18, -2, -2, 6, 39), List.of(layer.generatorY(-24), layer.generationMinY(),
                layer.worldQuartY(0), layer.minCubeY(), layer.maxCubeY(), layer.paddedMaxY()));
        // Cube -2 covers -32..-17 and is clipped up to min_y -24; cube 6 covers 96..111 and is
        // clipped down to max_y 100. Cube 7 begins at 112, so its range is empty.
        assertEquals(List.of(-24, -17, 96, 100), List.of(layer.minWritableY(-2), layer.maxWritableY(-2),
                layer.minWritableY(6), layer.maxWritableY(6)));
        assertTrue(layer.minWritableY(7) > layer.maxWritableY(7));
        assertTrue(layer.intersects(100, 200) && layer.intersects(-40, -24));
        assertFalse(layer.intersects(101, 200) || layer.intersects(-40, -25));
        assertFalse(layer.repeatsNativeBand());
        // Without band_height the native height is the generation height, and repeatBandY returns
        // y unchanged.
        assertEquals(List.of(64, 500), List.of(layer.nativeHeight(), layer.repeatBandY(500)));
    }

    @Test
    void aRepeatedBandMapsGeneratorYIntoTheNativeBand() {
        Layer layer = one(0, 511, ",\"shift\":-32,\"generation_height\":256,\"band_height\":40");
        assertTrue(layer.repeatsNativeBand());
        // The generator floor is 0 + 32 = 32, so the band is 32..71: 71 stays, 72 wraps to 32, and
        // 157 = 32 + 3 * 40 + 5 maps to 37. The top, 71, lies in section 4.
        assertEquals(List.of(40, 71, 32, 37, 4), List.of(layer.nativeHeight(), layer.repeatBandY(71),
                layer.repeatBandY(72), layer.repeatBandY(32 + 3 * 40 + 5), layer.repeatBandEndSectionY()));
        // The cases fit whole 16-block sections: height 40 fails, height 64 from 32 passes, and
        // shift -8 starts the band at 8 and fails.
        assertThrows(IllegalStateException.class, layer::requireRepeatableBand);
        one(0, 511, ",\"shift\":-32,\"generation_height\":256,\"band_height\":64").requireRepeatableBand();
        assertThrows(IllegalStateException.class,
                one(0, 511, ",\"shift\":-8,\"generation_height\":256,\"band_height\":64")::requireRepeatableBand);
        // A band as tall as the generation height repeats nothing.
        assertFalse(one(0, 511, ",\"generation_height\":256,\"band_height\":256").repeatsNativeBand());
    }

    @Test
    void theGenerationFingerprintChangesWithWhatShapesTheTerrain() {
        String base = one(0, 255, "").generationFingerprint(null);
        assertEquals(base, one(0, 255, "").generationFingerprint(null));
        assertNotEquals(base, one(0, 255, ",\"shift\":16").generationFingerprint(null));
        assertNotEquals(base, one(0, 511, "").generationFingerprint(null));
    }

    @Test
    void aTranslatedLayerFarTallerThanItsNoiseKeepsItsTerrainUnderTheBedrockRoof() {
        // 6400 blocks: over sixteen times the overworld noise height of 384, so the layer's own roof and floor apply
        LayeredChunkGenerator generator = new LayeredChunkGenerator(stack(layer("tall", 0, 6399, "")).getOrThrow());
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(WorldgenData.registries());
        RandomState state = generator.initLayerStates(access.lookupOrThrow(Registries.NOISE), 0L,
                PalettedContainerFactory.create(access));
        // Cube y 2 spans blocks 32..47, so local (8, 8, 8) is y 40.
        var cube = generator.fillCubeThroughSurface(Blender.empty(), state, new StructureManager(null, null, null),
                CubePos.of(0, 2, 0), 0L).join();
        assertEquals(Blocks.STONE.defaultBlockState(), cube.section().getBlockState(8, 8, 8));
    }
}
