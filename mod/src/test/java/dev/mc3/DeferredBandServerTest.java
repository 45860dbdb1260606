/*
 * Launches one server prepared as deferred_band and joins player al once for the whole class; the
 * tests run in @Order sequence on that shared server, so each one sees the world state left by the
 * earlier ones.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.Mc3Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeferredBandServerTest {
    private Mc3Launcher.Server server;

    @BeforeAll
    void start() {
        server = Mc3Launcher.launch(StandInServer.prepare("deferred_band"));
        StandInServer.joinAndAwaitView(server, "al");
    }

    @AfterAll
    void stop() {
        server.close();
    }

    private void assertHas(String line, String... expected) {
        String output = server.apply(line);
        for (String part : expected) {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    @Test
    @Order(1)
    void deferredBandGeneration() {
        // The cube at (0,3,0) holds Y 48..63 and must already be generated, carved and decorated
        // for the player joined in start.
        assertHas("mc3 cube 0 3 0", "resident=true", "status=carvers", "provenance.kind=generated_terrain",
                "decoration.ready=true", "decoration.published=true", "decoration.readyForDelivery=true");
        assertHas("mc3 status", "worldgen.demanders=1", "worldgen.blocked=0");
        assertHas("getblock 8 40 8", "minecraft:stone");
        assertHas("getblock 8 80 8", "Block{minecraft:air}");
        assertHas("mc3 pregen band 0 0 0 1 0 5", "Pregenerating band columns");
        // A band radius of 1 around (0,0) gives 3 × 3 = 9 bands, and cubes 0..5 give 6 cubes per
        // column, so 9 × 6 = 54 cubes.
        StandInServer.await(server, "mc3 pregen status", "MC3-PREGEN-COMPLETE cubes=54/54 .* bands=9 failed=0");
    }

    @Test
    @Order(2)
    void worldgenWithAndWithoutColumn() {
        StandInServer.await(server, "mc3 worldgen",
                "MC3-DEBUG-BANDS level=minecraft:overworld\nplayers=1\ndemanded=(\\d+)\n(.*\n){3}ready=\\1\nblocked=0");
        assertHas("mc3 worldgen 0 0", "MC3-DEBUG-BANDS chunk=(0,0)",
                "layer=-64..319 phase=READY ready=true ticksPublished=true",
                "layer=512..767 phase=none ready=false");
        assertHas("mc3 worldgen 100 100", "layer=-64..319 phase=none ready=false");
    }

    @Test
    @Order(3)
    void aLightChangeMakesTheCubeLightAuthoritative() {
        // Before any light change at this spot, the spawn gate fails closed. Placing stone at Y
        // 90, above the checked Y 70, should make the cube's light authoritative with sky light 0.
        assertHas("mc3 spawncheck 3 70 3", "authoritativeLight=false", "gate=unknown-light-fail-closed");
        server.apply("setblock 3 90 3 minecraft:stone");
        StandInServer.await(server, "mc3 spawncheck 3 70 3",
                "authoritativeLight=true\nengine.sky=0\n(.*\n){3}admittedByMc3Gates=true");
    }

    @Test
    @Order(4)
    void bandDecorationOfBothLayers() {
        // last: the sky player's bands stay ready after it leaves, which the tests above would count
        StandInServer.assertTreesAndTower(server);
    }
}
