package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Mc3Launcher;

/** The stand-in server with mc3 in a temp run folder (layered overworld, view distance 2), and its stderr log. */
final class StandInServer {
    /**
     * Written by every stderr writer, so it is guarded by its own monitor.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        // The real stderr is captured before replacement, so output still reaches the console. The
        // static block runs once per class load.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array write, so both paths copy into the log.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
            }
        }, true));
    }

    private StandInServer() {
    }

    /** A new run folder; {@code mode} null leaves mc3 to write its default config. */
    static Path prepare(String mode) {
        try {
            Path dir = Files.createTempDirectory("mc3-test");
            if (mode != null) {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/mc3.json"), "{\"generationMode\":\"" + mode + "\"}");
            }
            Files.writeString(dir.resolve("server.properties"),
                    "level-type=mc3:layered\nlevel-seed=1234\nview-distance=2\n");
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What mc3 and the server logged so far (slf4j-simple writes to stderr). */
    static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** Runs {@code line} every 20 ticks until its output matches {@code regex}; returns the match. */
    static Matcher await(Mc3Launcher.Server server, String line, String regex) {
        Pattern pattern = Pattern.compile(regex);
        String out = "";
        // Tries up to 60 times with 20 ticks between tries, which is at most 1200 ticks.
        for (int i = 0; i < 60; i++) {
            Matcher matcher = pattern.matcher(out = server.apply(line));
            if (matcher.find()) {
                return matcher;
            }
            server.apply("tick 20");
        }
        // fail throws an error, so nothing is ever returned from this line.
        return fail("'" + line + "' never matched " + regex + ", last:\n" + out);
    }

    /** Joins {@code name} at the spawn and waits until every cube in its view was delivered. */
    static void joinAndAwaitView(Mc3Launcher.Server server, String name) {
        server.apply("join " + name);
        awaitView(server, name);
    }

    /** Waits until every cube in {@code name}'s view was delivered. */
    static void awaitView(Mc3Launcher.Server server, String name) {
        // The backreference makes sent and delivered equal expected. The trailing space stops a
        // longer number from matching.
        await(server, "mc3 status", "player\\." + name + " .*expected=(\\d+) pending=0 sent=\\1 delivered=\\1 ");
    }

    /**
     * Joins "bo" in the translated sky layer (desert) until its view is delivered, checks the stand-in's tree in
     * both layers and its tower in the sky layer only, then lets bo leave.
     */
    static void assertTreesAndTower(Mc3Launcher.Server server) {
        server.apply("join bo 8 650 8");
        awaitView(server, "bo");
        // chunk (0, 0)'s tree at its column (15, 15): across the cube border at y 80 (656 shifted), leaves in chunk (1, 1)
        assertBlocks(server, "oak_log", "15 79 15", "15 80 15", "15 655 15", "15 656 15");
        assertBlocks(server, "oak_leaves", "16 90 16", "16 666 16");
        // the tower around block (0, 0): across the chunk borders and the cube border at y 656
        assertBlocks(server, "cobblestone", "-1 655 -1", "0 656 0");
        assertBlocks(server, "air", "0 70 0");
        // bo leaves so that player counts in later assertions are not changed.
        server.apply("leave bo");
    }

    private static void assertBlocks(Mc3Launcher.Server server, String block, String... positions) {
        for (String position : positions) {
            String out = server.apply("getblock " + position);
            assertTrue(out.contains("Block{minecraft:" + block + "}"), () -> position + ": " + out);
        }
    }
}
