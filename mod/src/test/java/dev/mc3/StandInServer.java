package dev.mc3;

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
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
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
        for (int i = 0; i < 60; i++) {
            Matcher matcher = pattern.matcher(out = server.apply(line));
            if (matcher.find()) {
                return matcher;
            }
            server.apply("tick 20");
        }
        return fail("'" + line + "' never matched " + regex + ", last:\n" + out);
    }

    /** Joins {@code name} at the spawn and waits until every cube in its view was delivered. */
    static void joinAndAwaitView(Mc3Launcher.Server server, String name) {
        server.apply("join " + name);
        awaitView(server, name);
    }

    /** Waits until every cube in {@code name}'s view was delivered. */
    static void awaitView(Mc3Launcher.Server server, String name) {
        await(server, "mc3 status", "player\\." + name + " .*expected=(\\d+) pending=0 sent=\\1 delivered=\\1 ");
    }
}
