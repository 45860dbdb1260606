/*
 * Registers the mod's server hooks and runs the cubic subsystems for each cubic level after that
 * level's own tick. On level unload and server stop it tears them down, flushing cube data before
 * the repositories close.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.Cubic;
import dev.mc3.net.Mc3Networking;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Server-side wiring: commands, per-level ticks, saves, unloads and shutdown. */
public final class Mc3Server {

    private Mc3Server() {
    }

    public static void init() {
        Mc3Commands.init();
        Mc3Networking.init();
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> CubeTracker.onDisconnect(handler.player));
        ServerTickEvents.END_WORLD_TICK.register(Mc3Server::tickLevel);
        // The pregenerator and band manager drop their holds on cubes before the repository they
        // retain them in unloads.
        ServerWorldEvents.UNLOAD.register((server, level) -> {
            CubePregenerator.onLevelUnload(level);
            LayerGenerationManager.unload(level);
            LevelCubeRepository.unload(level);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(Mc3Server::stopping);
    }

    private static void tickLevel(ServerLevel level) {
        if (!Cubic.isCubic(level)) {
            return;
        }
        LevelCubeRepository repository = LevelCubeRepository.get(level);
        // Generation results waiting for the server thread are applied first, so the stages below
        // see every cube finished since the last tick.
        repository.drainMainThreadCompletions();
        // Residency handling is told whether any player is in the level.
        repository.tickColumnResidency(!level.players().isEmpty());
        CubePregenerator.tick(level);
        LayerGenerationManager.tick(level);
        CubeTracker.tick(level);
    }

    /** Called by the level-save mixin: queues the level's dirty cubes for writing. */
    public static void onLevelSave(ServerLevel level) {
        LevelCubeRepository.flushIfPresent(level);
    }

    private static void stopping(MinecraftServer server) {
        // The pregenerator stops first, so it queues no new work while levels flush.
        CubePregenerator.shutdown(server);
        for (ServerLevel level : server.getAllLevels()) {
            // Each level flushes on its own; a failure is logged and the next level still flushes.
            try {
                LevelCubeRepository.flushAndWaitIfPresent(level, true);
            } catch (RuntimeException failure) {
                // Abandoned generations fail the flush; the repositories still close below.
                Mc3.LOGGER.warn("Flushing cubes of {} before shutdown failed", level.dimension().identifier(), failure);
            }
        }
        LevelCubeRepository.shutdown(server);
    }
}
