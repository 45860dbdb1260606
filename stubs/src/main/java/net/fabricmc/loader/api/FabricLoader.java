// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (not served): the run folder and its config/.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    /** The launcher sets this property to the run folder; otherwise the working directory is the run folder. */
    String GAME_DIR_PROPERTY = "mc3.runDir";

    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty(GAME_DIR_PROPERTY, "")).toAbsolutePath();
    }

    Path getGameDir();

    default Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
