package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Mc3Launcher;

import org.junit.jupiter.api.Test;

class UnifiedServerTest {
    @Test
    void unifiedGeneration() {
        try (Mc3Launcher.Server server = Mc3Launcher.launch(StandInServer.prepare("unified"))) {
            StandInServer.joinAndAwaitView(server, "al");
            String status = server.apply("mc3 status");
            // The count group starts with 1-9, so a zero terrainComputed fails the match.
            var closure = Pattern.compile("worldgen.closure=limit=\\d+ .* terrainComputed=([1-9]\\d*) ").matcher(status);
            assertTrue(closure.find(), status);
            String cube = server.apply("mc3 cube 0 3 0");
            assertTrue(cube.contains("status=full") && cube.contains("provenance.kind=generated_terrain"), cube);
            assertTrue(server.apply("getblock 8 40 8").contains("minecraft:stone"));
            assertTrue(server.apply("getblock 8 80 8").contains("Block{minecraft:air}"));
            StandInServer.assertTreesAndTower(server);
        }
    }
}
