/*
 * Runs at the head of vanilla's per-section light update callback and queues the matching cube for
 * a light refresh in the level's cube repository. Levels without a repository are skipped, and
 * vanilla's own handling always continues.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Copies the light engine's changed sections into their resident cubes. */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheLightUpdateMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void mc3$refreshCubeLight(LightLayer layer, SectionPos pos, CallbackInfo callback) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository != null) {
            // Section coordinates are cube coordinates, so they carry over unchanged; the layer is
            // ignored and the refresh is only queued here.
            repository.enqueueEngineLightRefresh(CubePos.of(pos.x(), pos.y(), pos.z()));
        }
    }
}
