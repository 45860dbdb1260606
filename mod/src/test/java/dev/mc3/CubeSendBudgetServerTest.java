package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Mc3Launcher;

import org.junit.jupiter.api.Test;

/** A per_cube world that sends one cube a tick, so a healed view stays prepared and unsent for many ticks. */
class CubeSendBudgetServerTest {
    @Test
    void aBlockChangedInACubeBeingPreparedMarksItsPayloadStale() throws Exception {
        Path dir = StandInServer.prepare("per_cube");
        // A budget of one cube update per tick keeps the healed view in preparation for many
        // ticks, so cube (0,2,0) can still be caught unsent.
        Files.writeString(dir.resolve("config/mc3.json"), "{\"generationMode\":\"per_cube\",\"maxCubeUpdatesPerTick\":1}");
        try (Mc3Launcher.Server server = Mc3Launcher.launch(dir)) {
            StandInServer.joinAndAwaitView(server, "al");
            server.apply("as al mc3 heal");
            // Two ticks after the heal, the cube must still be preparing, or the block change
            // below would hit an already sent payload.
            server.apply("tick 2");
            String before = server.apply("as al mc3 cube 0 2 0");
            assertTrue(before.contains("player.preparing=true"), before);
            // stone to dirt changes no light, so only the block change can mark the prepared payload stale
            server.apply("setblock 8 40 8 minecraft:dirt");
            server.apply("tick 1");
            String after = server.apply("as al mc3 cube 0 2 0");
            assertTrue(after.contains("player.staleInFlight=true"), after);
        }
    }
}
