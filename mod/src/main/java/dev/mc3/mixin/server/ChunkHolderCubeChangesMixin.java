/*
 * In cubic levels this replaces vanilla's change tracking on a column holder. Block and light
 * changes are caught at the head of vanilla's methods and stored by section Y in one
 * SparseSectionChanges per holder. The vanilla broadcast is cancelled so that CubeTracker can send
 * that record instead. In other levels every hook falls through and vanilla runs unchanged.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.SparseSectionChanges;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In a cubic level, a column's block and light changes are kept by cube Y and broadcast as cube payloads. */
@Mixin(ChunkHolder.class)
public abstract class ChunkHolderCubeChangesMixin {
    @Shadow
    @Final
    private ChunkPos pos;

    @Shadow
    @Final
    private LevelHeightAccessor levelHeightAccessor;

    /**
     * Filled by the two change hooks below and passed whole to CubeTracker on each broadcast.
     */
    @Unique
    private final SparseSectionChanges mc3$changes = new SparseSectionChanges();

    @Unique
    private boolean mc3$isCubic() {
        // The holder only keeps a height accessor, so anything that is not a ServerLevel counts as
        // non-cubic.
        return levelHeightAccessor instanceof ServerLevel level && Cubic.isCubic(level);
    }

    @Inject(method = "blockChanged", at = @At("HEAD"), cancellable = true)
    private void mc3$cubeBlockChanged(BlockPos position, CallbackInfoReturnable<Boolean> callback) {
        if (mc3$isCubic()) {
            // Vanilla's boolean result becomes whatever addBlock reports. For example, block (37,
            // -20, 5) gives cube Y -20 >> 4 = -2 and a packed cell of 5 << 8 | 5 << 4 | 12 = 1372.
            callback.setReturnValue(mc3$changes.addBlock(position.getY() >> 4,
                    CubePos.packLocal(position.getX(), position.getY(), position.getZ())));
        }
    }

    @Inject(method = "sectionLightChanged", at = @At("HEAD"), cancellable = true)
    private void mc3$cubeLightChanged(LightLayer layer, int sectionY, CallbackInfoReturnable<Boolean> callback) {
        if (mc3$isCubic()) {
            // Section Y and cube Y are the same number, so it is stored as is; both light layers
            // go to the same record.
            callback.setReturnValue(mc3$changes.addLight(layer, sectionY));
        }
    }

    @Inject(method = "broadcastChanges", at = @At("HEAD"), cancellable = true)
    private void mc3$broadcastCubeChanges(LevelChunk chunk, CallbackInfo callback) {
        if (mc3$isCubic()) {
            // Cancelling stops vanilla from also sending its own column-section updates for this
            // holder.
            callback.cancel();
            CubeTracker.broadcastChanges((ServerLevel) levelHeightAccessor, pos, mc3$changes);
        }
    }
}
