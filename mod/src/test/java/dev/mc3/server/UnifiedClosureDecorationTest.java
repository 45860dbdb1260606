/*
 * Tests how UnifiedClosureDecoration caps concurrent decoration closures by the pristine terrain
 * cache. It first checks the plain arithmetic of admissionLimit and pristineSectionsPerClosure,
 * then does a live run in which virtual threads block inside withAdmission while the test reads
 * admissionMetrics. The helper builds each LayeredChunkGenerator from JSON fragments, so a case
 * states only its vertical fields.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

class UnifiedClosureDecorationTest {
    /**
     * Gives each fragment a key l0, l1 and so on, overworld settings and a fixed plains biome,
     * then decodes the array through Layer.STACK_CODEC; a fragment that does not decode throws
     * from getOrThrow.
     */
    private static LayeredChunkGenerator generator(String... layers) {
        BuiltInRegistries.REGISTRY.getClass(); // the registries first, as the server boots them
        List<String> objects = new ArrayList<>();
        for (int i = 0; i < layers.length; i++) {
            objects.add("{\"key\":\"l" + i + "\"," + layers[i] + ",\"settings\":\"minecraft:overworld\","
                    + "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"minecraft:plains\"}}");
        }
        return new LayeredChunkGenerator(Layer.STACK_CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("[" + String.join(",", objects) + "]")).getOrThrow());
    }

    /**
     * For the section count, layers 0..7 and 8..31 share section 0, so together they cover
     * sections 0 and 1, and 32..36 (height 5) adds section 2, giving 3. The range -64..-48 (height
     * 17) covers sections -4 and -3, giving 2.
     */
    @Test
    void admissionLeavesOneFootprintOfCacheHeadroomWithinOneToThreeClosures() {
        // Capacity comes first and footprint second. These cases fit capacity / footprint less one
        // headroom footprint, clamped to 1..3: 100 / 20 = 5, less one is 4, capped to 3; 99 / 25 =
        // 3, less one is 2; 100 / 101 = 0, less one, raised to 1.
        assertEquals(3, UnifiedClosureDecoration.admissionLimit(100, 20));
        assertEquals(2, UnifiedClosureDecoration.admissionLimit(99, 25));
        assertEquals(1, UnifiedClosureDecoration.admissionLimit(100, 101));
        assertThrows(IllegalArgumentException.class, () -> UnifiedClosureDecoration.admissionLimit(0, 1));
        assertThrows(IllegalArgumentException.class, () -> UnifiedClosureDecoration.admissionLimit(1, 0));
        // Generated sections (not max_y), each once, times the 5x5 read area.
        assertEquals((2 + 3) * 25, UnifiedClosureDecoration.pristineSectionsPerClosure(generator(
                "\"min_y\":0,\"max_y\":7", "\"min_y\":8,\"max_y\":31", "\"min_y\":32,\"max_y\":300,\"generation_height\":5",
                "\"min_y\":-64,\"max_y\":-40,\"generation_height\":17")));
    }

    @Test
    void closuresRunNoMoreThanTheAdmissionLimitAtOnceAndAFailureFreesItsPermit() throws Exception {
        LayeredChunkGenerator generator = generator("\"min_y\":0,\"max_y\":255");
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(WorldgenData.registries());
        // 16 sections x 25 = 400 per closure; a 1200-entry cache fits 3, one kept as headroom.
        UnifiedClosureDecoration decoration = new UnifiedClosureDecoration(new UnifiedClosureDecoration.Inputs(null,
                generator, RandomState.create(null, null, 0L), new StructureManager(null, null, null), 0L, 0L,
                PalettedContainerFactory.create(access), access, (column, min, max) -> null,
                new PristineTerrainCache(1200)));
        CountDownLatch open = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            threads.add(Thread.startVirtualThread(() -> decoration.withAdmission(() -> {
                try {
                    open.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            })));
        }
        // Once two threads are queued, all four have entered withAdmission, so the active count
        // read next is the limit itself rather than a race with thread start-up.
        while (decoration.admissionMetrics().queued() < 2) {
            Thread.sleep(5);
        }
        assertEquals(2, decoration.admissionMetrics().active());
        open.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        assertThrows(IllegalStateException.class, () -> decoration.withAdmission(() -> {
            throw new IllegalStateException("pass failed");
        }));
        // The failing pass surfaces its own exception, and active dropping to zero shows that its
        // permit was given back.
        assertEquals(0, decoration.admissionMetrics().active());
    }
}
