/*
 * Checks how decoding picks generationMode: the legacy unifiedGeneration flag maps true to unified
 * and false to per_cube, an explicit generationMode overrides the flag, and an unknown mode falls
 * back to per_cube.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class Mc3ConfigTest {
    private static Mc3Config decode(String json) {
        return Mc3Config.decode(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void aConfigWithoutGenerationModeDerivesItFromTheLegacyFlag() {
        assertEquals(Mc3Config.MODE_UNIFIED, decode("{\"unifiedGeneration\":true}").generationMode());
        assertEquals(Mc3Config.MODE_PER_CUBE, decode("{\"unifiedGeneration\":false}").generationMode());
        assertEquals(Mc3Config.MODE_UNIFIED,
                decode("{\"unifiedGeneration\":false,\"generationMode\":\"unified\"}").generationMode());
        assertEquals(Mc3Config.MODE_PER_CUBE, decode("{\"generationMode\":\"bogus\"}").generationMode());
    }
}
