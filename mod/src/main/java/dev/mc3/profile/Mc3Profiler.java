/*
 * Only one profile can run at a time, and all static state is guarded by the class lock. start
 * opens a JDK Flight Recorder recording with the JDK's "profile" settings, turns on Mc3Profiling,
 * and starts a timer thread. After the chosen seconds the timer finishes the profile, but only if
 * the same recording is still current. stop finishes it on demand. finish writes a .jfr file and a
 * text table of every metric into debug/profiling and keeps a one-line result that status shows
 * once nothing is running. Command methods return 1 on success and 0 on refusal or failure.
 */
package dev.mc3.profile;

import dev.mc3.Mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.util.profiling.jfr.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * A timed profile: a JDK Flight Recorder recording plus mc3's worldgen figures, ended by itself after
 * its seconds or by {@code /mc3 profile stop}, and saved under the run folder's {@code debug/profiling}.
 */
public final class Mc3Profiler {
    /**
     * The stamp puts no colons in file names and makes them sort by time.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT);
    /**
     * Non-null exactly while a profile runs; it is read and written only while the class lock is
     * held.
     */
    @Nullable
    private static Recording recording;
    private static long startedMillis;
    private static int plannedSeconds;
    @Nullable
    private static String lastResult;

    private Mc3Profiler() {
    }

    public static synchronized int start(int seconds, Environment environment, Consumer<Component> success,
            Consumer<Component> failure) {
        if (recording != null) {
            failure.accept(Component.literal("An mc3 profile is already running"));
            return 0;
        }
        Recording started;
        try {
            // getConfiguration can throw IOException or ParseException; any failure leaves
            // recording null and returns 0.
            started = new Recording(Configuration.getConfiguration("profile"));
            started.setName("mc3-" + environment.getDescription());
            started.start();
            recording = started;
        } catch (IOException | ParseException | RuntimeException e) {
            failure.accept(Component.literal("Could not start the JDK profiler: " + e.getMessage()));
            return 0;
        }
        // Counters are reset and enabled only once the recording has started.
        Mc3Profiling.start();
        startedMillis = System.currentTimeMillis();
        plannedSeconds = seconds;
        // The timer holds this exact recording, so a stop followed by a new start before it wakes
        // cannot end the newer profile.
        Thread.ofVirtual().name("mc3-profile-timer").start(() -> {
            try {
                // Multiplying as long keeps large values from overflowing; 3,000,000 s would
                // overflow an int.
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Mc3Profiler.class) {
                if (recording == started) {
                    // No command source is waiting when the timer fires, so the result goes to the
                    // log.
                    Mc3.LOGGER.info("MC3-PROFILE {}", finish());
                }
            }
        });
        success.accept(Component.literal(String.format(Locale.ROOT, "Started an mc3 profile for %d s (%s)",
                seconds, environment.getDescription())));
        return 1;
    }

    public static synchronized int stop(Consumer<Component> success, Consumer<Component> failure) {
        if (recording == null) {
            failure.accept(Component.literal("No mc3 profile is running"));
            return 0;
        }
        success.accept(Component.literal(finish()));
        return 1;
    }

    public static synchronized int status(Consumer<Component> success) {
        if (recording != null) {
            // Elapsed time is in whole seconds, truncated, so 2,999 ms shows as 2.
            success.accept(Component.literal(String.format(Locale.ROOT, "An mc3 profile is running: %d of %d s",
                    (System.currentTimeMillis() - startedMillis) / 1000L, plannedSeconds)));
        } else {
            success.accept(Component.literal(lastResult == null ? "No mc3 profile is running"
                    : "No mc3 profile is running; last: " + lastResult));
        }
        return 1;
    }

    private static String finish() {
        Recording ended = recording;
        // The field is cleared before saving, so even a failed save lets a new profile start.
        recording = null;
        Mc3Profiling.stop();
        // Puts the output in debug/profiling next to the config folder, under the same parent.
        Path directory = FabricLoader.getInstance().getConfigDir().resolveSibling("debug").resolve("profiling");
        String name = "mc3-" + LocalDateTime.now().format(STAMP);
        // try-with-resources closes the recording even if stop, dump or writing throws.
        try (ended) {
            ended.stop();
            Files.createDirectories(directory);
            Path recordingFile = directory.resolve(name + ".jfr");
            ended.dump(recordingFile);
            StringBuilder figures = new StringBuilder("metric count units totalMillis\n");
            for (Mc3Profiling.Metric metric : Mc3Profiling.Metric.values()) {
                // One line per metric: lowercase name, count, units and milliseconds to three
                // places; 1,500,000 ns prints as 1.500.
                figures.append(String.format(Locale.ROOT, "%s %d %d %.3f%n", metric.name().toLowerCase(Locale.ROOT),
                        metric.count(), metric.units(), metric.totalNanos() / 1_000_000.0));
            }
            Path figuresFile = directory.resolve(name + ".txt");
            Files.writeString(figuresFile, figures);
            lastResult = String.format(Locale.ROOT, "Profile saved: %s (%d bytes) with mc3 figures in %s",
                    recordingFile, Files.size(recordingFile), figuresFile);
        } catch (IOException | RuntimeException e) {
            lastResult = "Profile failed to save: " + e.getMessage();
        }
        // Returns the saved or failed message, which status also shows afterwards.
        return lastResult;
    }
}
