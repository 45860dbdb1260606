/*
 * Brackets MinecraftServer.setInitialSpawn with spawn search diagnostics. A HEAD hook signals the
 * start, every per-chunk spawn lookup in the search passes through
 * SpawnSearchDiagnostics.aroundCandidate, and a RETURN hook signals the end with the level. Start
 * and end therefore enclose all candidate calls of one search.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.SpawnSearchDiagnostics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerSpawnDiagnosticsMixin {
    @Inject(method = "setInitialSpawn", at = @At("HEAD"))
    private static void mc3$spawnDiagnosticsStart(
            ServerLevel level,
            ServerLevelData levelData,
            boolean generateBonusChest,
            boolean debug,
            LevelLoadListener loadListener,
            CallbackInfo callback) {
        SpawnSearchDiagnostics.onInitialSpawnStart();
    }

    /**
     * The redirect replaces the vanilla call outright, so the chosen spawn position is whatever
     * aroundCandidate returns for the candidate chunk.
     */
    @Redirect(
            method = "setInitialSpawn",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/PlayerSpawnFinder;getSpawnPosInChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/core/BlockPos;"))
    private static BlockPos mc3$spawnDiagnosticsCandidate(ServerLevel level,
            ChunkPos candidate) {
        return SpawnSearchDiagnostics.aroundCandidate(level, candidate);
    }

    /**
     * RETURN injection fires at normal returns only; an exception thrown during the search skips
     * the end signal.
     */
    @Inject(method = "setInitialSpawn", at = @At("RETURN"))
    private static void mc3$spawnDiagnosticsEnd(
            ServerLevel level,
            ServerLevelData levelData,
            boolean generateBonusChest,
            boolean debug,
            LevelLoadListener loadListener,
            CallbackInfo callback) {
        SpawnSearchDiagnostics.onInitialSpawnEnd(level);
    }
}
