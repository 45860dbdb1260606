// Stand-in for Minecraft's net.minecraft.server.level.progress.LevelLoadListener (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level.progress;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public interface LevelLoadListener {
    default void start(Stage stage, int totalChunks) {
    }

    default void update(Stage stage, int currentChunks, int totalChunks) {
    }

    default void finish(Stage stage) {
    }

    default void updateFocus(ResourceKey<Level> dimension, ChunkPos chunkPos) {
    }

    enum Stage {
        START_SERVER,
        PREPARE_GLOBAL_SPAWN,
        LOAD_INITIAL_CHUNKS,
        LOAD_PLAYER_CHUNKS
    }
}
