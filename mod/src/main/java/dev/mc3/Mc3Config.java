package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tunables persisted to {@code config/mc3.json}. The file is created with defaults when it
 * does not exist yet.
 */
public final class Mc3Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as defaults. load() replaces it only when the file decodes, so any read failure
     * leaves these defaults in place.
     */
    private static Mc3Config instance = new Mc3Config();

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
    }

    /**
     * Vertical cube streaming distance, in cube sections. {@code -1} leaves the default
     * limit in effect.
     */
    public int verticalViewDistance = -1;

    /** View distance handed to the Voxy far-terrain integration. */
    public int voxyViewDistance = 64;

    /** Prints cube streaming diagnostics to the logs. */
    public boolean debugCubeTraffic = false;

    /** Maximum generated cube-section update payloads sent to each client per server tick. */
    public int maxCubeUpdatesPerTick = 4096;

    /** Upper bound on queued layer generations. */
    public int maxQueuedLayerGenerations = 32768;

    /** Maximum simultaneous layer generations. */
    public int maxActiveLayerGenerations = 48;

    /** Maximum layer generation starts accepted per server tick. */
    public int maxLayerGenerationStartsPerTick = 48;

    /** Suppresses generation of halo columns. */
    public boolean suppressHaloColumnGeneration = true;

    /** Build real column sections for only a vertical window. */
    public boolean windowedColumnSections = true;

    /** Keep only the primary band as a halo column's real sections. */
    public boolean haloColumnsPrimaryBandOnly = true;

    /** Drop canonical all-air sections from columns. */
    public boolean elideCanonicalAirSections = true;

    /** Write a minimal chunk stub for a saved column that is fully covered by cubes. */
    public boolean stubCoveredColumnSaves = true;

    public static final String MODE_PER_CUBE = "per_cube";

    public static final String MODE_UNIFIED = "unified";

    public static final String MODE_DEFERRED_BAND = "deferred_band";

    /** Generation mode. Unknown values fall back to {@code per_cube}. */
    public String generationMode = MODE_PER_CUBE;

    /**
     * Legacy boolean predating {@link #generationMode}. Only read to migrate configs that
     * have no {@code generationMode} entry.
     */
    @Deprecated
    public boolean unifiedGeneration = true;

    /** Returns the supported generation mode selected by this configuration. */
    public String generationMode() {
        // Any other value, including null or a misspelled mode, resolves to per_cube.
        return MODE_UNIFIED.equals(generationMode) || MODE_DEFERRED_BAND.equals(generationMode)
                ? generationMode : MODE_PER_CUBE;
    }

    /** Whether the selected generation mode is {@code deferred_band}. */
    public boolean usesDeferredBands() {
        return MODE_DEFERRED_BAND.equals(generationMode());
    }

    public static Mc3Config get() {
        return instance;
    }

    /** Load the config from disk, creating it with defaults if absent. */
    public static synchronized void load() {
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                // An empty file or a non-object top level throws here and lands in the warning
                // below, keeping the current instance.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Mc3Config loaded = decode(json);
                if (loaded != null) {
                    // Logged only after decode succeeded, so the message shows the mode derived
                    // from the legacy flag.
                    if (!json.has("generationMode")) {
                        Mc3.LOGGER.info(
                                "Config {} predates generationMode: derived {} from the legacy "
                                        + "unifiedGeneration flag (select the mode explicitly to override)",
                                path,
                                loaded.generationMode);
                    }
                    instance = loaded;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException also covers malformed JSON and field type mismatches from Gson.
                Mc3.LOGGER.warn("Failed to read {}, using defaults", path, e);
            }
        } else {
            // At first start this writes the defaults, which include generationMode, so the
            // migration path never applies to a file created here.
            save();
        }
    }

    static Mc3Config decode(JsonObject json) {
        // Gson builds the object through the no-argument constructor, so keys missing from the
        // file keep their initializer values.
        Mc3Config loaded = GSON.fromJson(json, Mc3Config.class);
        if (loaded != null && !json.has("generationMode")) {
            // unifiedGeneration defaults to true, so a file with neither key migrates to unified,
            // not per_cube.
            loaded.generationMode = loaded.unifiedGeneration ? MODE_UNIFIED : MODE_PER_CUBE;
        }
        return loaded;
    }

    /** Persist the current config back to disk. */
    public static synchronized void save() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                // The deprecated flag is written too. It is ignored on later loads because
                // generationMode is always present.
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            Mc3.LOGGER.warn("Failed to write {}", path, e);
        }
    }
}
