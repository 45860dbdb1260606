/*
 * Flushes mc3's cubes at the start of each ServerLevel.save, before vanilla's save work, unless
 * the caller asks to skip saving.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.Mc3Server;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Flushes the level's cubes whenever the level itself saves. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelSaveMixin {
    @Inject(method = "save", at = @At("HEAD"))
    private void mc3$flushCubes(boolean flush, boolean skipSave, CallbackInfo callback) {
        // The flush flag is not consulted here.
        if (!skipSave) {
            Mc3Server.onLevelSave((ServerLevel) (Object) this);
        }
    }
}
