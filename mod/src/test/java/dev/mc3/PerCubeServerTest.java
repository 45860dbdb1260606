/*
 * Drives one server through an ordered script of console commands and player actions, then checks
 * command output, the server log, the config file and counts of received payloads. State carries
 * from test to test. The player joins in test 4, so test 3 still runs without one. The glass
 * placed in test 13 is read back after the restart in test 19, and the teleport in test 18 leaves
 * the original view behind. Test 19 closes the running server and relaunches the same directory,
 * and stop closes that second instance.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Mc3Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** One per_cube world (default config) with player "al" at the spawn; the last test restarts it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PerCubeServerTest {
    /**
     * Kept so that tests can read the config, the pregen state and the cube files, and so the same
     * world can be relaunched.
     */
    private Path dir;
    private Mc3Launcher.Server server;

    @BeforeAll
    void start() {
        dir = StandInServer.prepare(null);
        // No player joins here; al joins in test 4.
        server = Mc3Launcher.launch(dir);
    }

    @AfterAll
    void stop() {
        server.close();
    }

    private String run(String line) {
        return server.apply(line);
    }

    /**
     * Plain substring checks, so regex characters in expected are matched literally.
     */
    private static void assertHas(String output, String... expected) {
        for (String part : expected) {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    @Test
    @Order(1)
    void configWrittenAndTrafficReadBack() throws Exception {
        Path config = dir.resolve("config/mc3.json");
        // The first launch writes the default config, with per_cube generation and 4096 cube
        // updates per tick.
        assertHas(Files.readString(config), "\"generationMode\": \"per_cube\"", "\"maxCubeUpdatesPerTick\": 4096");
        assertHas(run("mc3 traffic"), "MC3-DEBUG-TRAFFIC", "debugCubeTraffic=false");
        assertHas(run("mc3 traffic true"), "debugCubeTraffic=true");
        // Toggling traffic debugging persists the flag to the config without disturbing
        // generationMode.
        assertHas(Files.readString(config), "\"debugCubeTraffic\": true", "\"generationMode\": \"per_cube\"");
        assertHas(run("mc3 traffic"), "debugCubeTraffic=true");
        // Reset so that later tests run without traffic debugging.
        run("mc3 traffic false");
    }

    @Test
    @Order(2)
    void spawnSearchDiagnosticsOfNewWorld() {
        String log = StandInServer.log();
        assertHas(log, "[MC3-SPAWN-DIAG] boot: spawn-search diagnostics armed",
                "[MC3-SPAWN-DIAG] candidate idx=0 chunk=0,0 ");
        // Captures the candidate count from the boot summary; the test requires at least one
        // candidate and a spawn at 8, 63, 8.
        var done = Pattern.compile("\\[MC3-SPAWN-DIAG] boot done: candidates=(\\d+) .* spawn=8, 63, 8 ").matcher(log);
        assertTrue(done.find(), log);
        assertTrue(Integer.parseInt(done.group(1)) > 0);
    }

    @Test
    @Order(3)
    void senderAndHealWithoutPlayer() {
        assertHas(run("mc3 sender"), "/mc3 sender requires a player");
        assertHas(run("mc3 heal"), "/mc3 heal requires a player");
    }

    @Test
    @Order(4)
    void cubeStreamingToPlayer() {
        StandInServer.joinAndAwaitView(server, "al");
        // 145 is the expected count that the status test reads back for this view.
        assertTrue(receivedCubes() >= 145);
    }

    private int receivedCubes() {
        return received("mc3:cube_with_light_v2");
    }

    private int received(String payload) {
        var received = Pattern.compile(payload + "=(\\d+)").matcher(run("received al"));
        // A payload missing from the output counts as 0, so later deltas still work before the
        // first payload arrives.
        return received.find() ? Integer.parseInt(received.group(1)) : 0;
    }

    @Test
    @Order(5)
    void perCubeGeneration() {
        assertHas(run("mc3 cube 0 3 0"), "resident=true", "status=full", "provenance.kind=generated_terrain");
        assertHas(run("getblock 8 40 8"), "minecraft:stone");
        assertHas(run("getblock 8 80 8"), "Block{minecraft:air}");
        // the translated desert layer (512..767, shift 576): its surface at 576 + 64
        run("setblock 8 655 8 minecraft:glass");
        assertHas(run("getblock 8 640 8"), "Block{minecraft:sand}");
        assertHas(run("getblock 8 650 8"), "Block{minecraft:air}");
        StandInServer.assertTreesAndTower(server);
    }

    @Test
    @Order(6)
    void status() {
        String out = run("mc3 status");
        assertHas(out, "MC3-DEBUG-STATUS level=minecraft:overworld", "cubic=true", "view.horizontal=2",
                "view.vertical=2", "cubes.terminalFailures=0", "worldgen.manager=absent", "worldgen.closure=absent",
                "player.al viewHorizontal=2 viewVertical=2 expected=145 pending=0 sent=145 delivered=145");
        var allocated = Pattern.compile("cubes.allocated=(\\d+)").matcher(out);
        assertTrue(allocated.find() && Integer.parseInt(allocated.group(1)) >= 145, out);
    }

    @Test
    @Order(7)
    void cube() {
        String console = run("mc3 cube 0 4 0");
        assertHas(console, "MC3-DEBUG-CUBE cube=(0,4,0)", "referenced=true", "light.authoritative=true");
        // The console source has no player, so no player.* fields appear; run as al, they do.
        assertFalse(console.contains("player."), console);
        assertHas(run("as al mc3 cube 0 4 0"), "player.tracked=true", "player.usable=true",
                "player.currentAcknowledged=true");
        // A cube far from any player is not loaded and holds no references.
        assertHas(run("mc3 cube 100 4 100"), "resident=false", "references=0");
    }

    @Test
    @Order(8)
    void senderAndHealWithPlayer() {
        assertHas(run("as al mc3 sender"), "MC3-DEBUG-SENDER player=al", "pending=0", "sent=145", "delivered=145");
        int before = receivedCubes();
        assertHas(run("as al mc3 heal"), "MC3-DEBUG-HEAL player=al", "healCubeView=queued");
        // Waits up to 30 × 10 = 300 ticks for a full second view of 145 cubes to arrive.
        for (int i = 0; i < 30 && receivedCubes() < before + 145; i++) {
            run("tick 10");
        }
        assertTrue(receivedCubes() >= before + 145, "the healed view was not sent again");
    }

    @Test
    @Order(9)
    void worldgenWithoutDeferredManager() {
        // In per_cube mode no deferred generation manager exists, with or without a column
        // argument.
        assertHas(run("mc3 worldgen"), "No deferred generation manager in minecraft:overworld");
        assertHas(run("mc3 worldgen 0 0"), "No deferred generation manager in minecraft:overworld");
    }

    @Test
    @Order(10)
    void light() {
        assertHas(run("mc3 light 8 80 8"), "MC3-DEBUG-LIGHT pos=(8,80,8)", "directSky.brightness=15",
                "cube.legal=true", "cube.authoritativeLight=true", "spawnGate.failsClosed=false");
        assertHas(run("mc3 light 8 30 8"), "directSky.brightness=0", "cube.authoritativeLight=true");
    }

    @Test
    @Order(11)
    void spawnCheck() {
        assertHas(run("mc3 spawncheck 8 80 8"), "MC3-DEBUG-SPAWNCHECK pos=(8,80,8)", "residencyEnvelope=true",
                "gate=none", "admittedByMc3Gates=true");
        // A position far outside the player's cubes is rejected by the residency envelope, and Y
        // 40000000 is rejected as illegal.
        assertHas(run("mc3 spawncheck 800 80 800"), "gate=residency-envelope", "admittedByMc3Gates=false");
        assertHas(run("mc3 spawncheck 8 40000000 8"), "legal=false", "gate=illegal-position");
    }

    @Test
    @Order(12)
    void spawnStats() {
        assertHas(run("mc3 spawnstats"), "MC3-DEBUG-SPAWNSTATS label=snapshot level=minecraft:overworld",
                "cubic=true", "players=1", "invalid.legal=0", "category.monster.actual=");
        assertHas(run("mc3 spawnstats dusk"), "MC3-DEBUG-SPAWNSTATS label=dusk ");
    }

    @Test
    @Order(13)
    void blockReadsAndWritesThroughLevel() {
        assertHas(run("setblock 3 70 3 minecraft:glass"), "Changed the block at 3, 70, 3");
        assertHas(run("getblock 3 70 3"), "Block{minecraft:glass}");
        // outside the player's vertical view: the write demands the cube, the read loads it back
        assertHas(run("setblock 3 200 3 minecraft:glass"), "Changed the block at 3, 200, 3");
        run("tick 20");
        assertHas(run("getblock 3 200 3"), "Block{minecraft:glass}");
        // The glass written into cube (0,4,0) in this test switches its provenance from generated
        // terrain to player-mutated.
        assertHas(run("mc3 cube 0 4 0"), "provenance.kind=player_mutated");
    }

    @Test
    @Order(14)
    void blockAndLightChangesReachThePlayer() {
        int cubes = receivedCubes();
        int updates = received("mc3:cube_block_updates");
        run("setblock 5 72 5 minecraft:stone");
        run("tick 5");
        // Exactly one block-update payload must arrive for the held cube; the Y 500 write further
        // down must add none.
        assertEquals(updates + 1, received("mc3:cube_block_updates"));
        // the light engine's changed sections are resent with their light
        assertTrue(receivedCubes() > cubes, "no cube was resent after its light changed");
        run("setblock 5 500 5 minecraft:stone"); // a cube the player does not hold
        run("tick 5");
        assertEquals(updates + 1, received("mc3:cube_block_updates"));
    }

    @Test
    @Order(15)
    void profile() throws Exception {
        assertHas(run("mc3 profile status"), "No mc3 profile is running");
        assertHas(run("mc3 profile start 30"), "Started an mc3 profile for 30 s");
        assertHas(run("mc3 profile status"), "An mc3 profile is running");
        var saved = Pattern.compile("Profile saved: (\\S+\\.jfr) .* with mc3 figures in (\\S+\\.txt)")
                .matcher(run("mc3 profile stop"));
        assertTrue(saved.find());
        // stop reports a .jfr recording and a .txt of figures; the recording must be non-empty and
        // the text file present.
        assertTrue(Files.size(Path.of(saved.group(1))) > 0);
        assertTrue(Files.exists(Path.of(saved.group(2))));
        assertHas(run("mc3 profile status"), "No mc3 profile is running");
    }

    @Test
    @Order(16)
    void argumentErrors() {
        // Each message comes from the argument's declared bounds: cube Y up to 1874999, pregen
        // radius up to 8192, band radius up to 512, profile seconds at least 1.
        assertHas(run("mc3 cube 0 4000000 0"), "Integer must not be more than 1874999, found 4000000");
        assertHas(run("mc3 cube 0 4"), "Unknown or incomplete command");
        assertHas(run("mc3 light"), "Unknown or incomplete command");
        assertHas(run("mc3 worldgen 3"), "Unknown or incomplete command");
        assertHas(run("mc3 pregen start 9000"), "Integer must not be more than 8192, found 9000");
        assertHas(run("mc3 pregen band 0 0 0 600"), "Integer must not be more than 512, found 600");
        assertHas(run("mc3 profile start 0"), "Integer must not be less than 1, found 0");
    }

    @Test
    @Order(17)
    void pregenStartStatusStop() {
        assertHas(run("mc3 pregen status"), "no pregeneration task has run in this level");
        assertHas(run("mc3 pregen start 16"), "Pregenerating a 16-block ball around 8 63 8");
        // A 16-block ball around the spawn yields 19 cubes in 9 columns; the task must finish with
        // none failed.
        StandInServer.await(server, "mc3 pregen status", "MC3-PREGEN-COMPLETE cubes=19/19 .*columns=9/9 .*failed=0");
        assertHas(StandInServer.log(), "MC3-PREGEN-START level=minecraft:overworld shape=BALL centre=(8, 63, 8) radius=16");
        assertHas(run("mc3 pregen stop"), "No pregeneration task is running in this level");
    }

    @Test
    @Order(18)
    void movedPlayerForgetsTheCubesThatLeftItsView() {
        int cubes = receivedCubes();
        int forgets = received("mc3:forget_cube");
        assertHas(run("tp al 8 400 8"), "Teleported al to 8, 400, 8");
        run("tick 5");
        StandInServer.awaitView(server, "al");
        // Y 400 lies wholly outside the old view, so every one of the 145 old cubes is forgotten
        // and 145 new cubes are sent.
        assertEquals(forgets + 145, received("mc3:forget_cube"));
        assertEquals(cubes + 145, receivedCubes());
        // Cube (0,4,0) lost its player reference when it left the view.
        assertHas(run("as al mc3 cube 0 4 0"), "references=0", "player.tracked=false");
    }

    @Test
    @Order(19)
    void restartKeepsCubesAndResumesPregenBand() throws Exception {
        // A band task over cubes 0..5 within 8 chunks, started just before shutdown so that it is
        // still unfinished when the server closes.
        assertHas(run("mc3 pregen band 0 0 0 8 0 5"), "Pregenerating band columns within 8 chunks of (0, 0), cubes 0..5");
        Path state = dir.resolve("world/mc3/pregen.dat");
        assertTrue(Files.exists(state));
        server.close();
        // Closing the server pauses the task and keeps pregen.dat on disk for the next launch.
        assertHas(StandInServer.log(), "MC3-PREGEN-PAUSED shutdown: ");
        assertTrue(Files.exists(state));
        try (var cubes = Files.walk(dir.resolve("world/mc3/cubes"))) {
            assertTrue(cubes.anyMatch(Files::isRegularFile));
        }
        server = Mc3Launcher.launch(dir);
        run("join al");
        // Waited on rather than asserted, because the cube holding 3 70 3 may load some ticks
        // after the rejoin.
        StandInServer.await(server, "getblock 3 70 3", "Block\\{minecraft:glass}");
        assertHas(run("getblock 3 200 3"), "Block{minecraft:glass}");
        StandInServer.assertTreesAndTower(server);
        assertHas(StandInServer.log(), "MC3-PREGEN-RESUMED level=minecraft:overworld shape=BAND");
        assertHas(run("mc3 pregen status"), "MC3-PREGEN-STATUS cubes=");
        assertHas(run("mc3 pregen stop"), "Pregeneration stopped");
        assertHas(run("mc3 pregen status"), "MC3-PREGEN-STOPPED cubes=");
        // Stopping the resumed task deletes its saved state.
        assertFalse(Files.exists(state));
    }
}
