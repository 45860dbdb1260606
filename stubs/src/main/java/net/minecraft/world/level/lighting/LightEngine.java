// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine (not served): plain, only what mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.block.state.BlockState;

public abstract class LightEngine implements LayerLightEventListener {
    public static boolean hasDifferentLightProperties(BlockState oldState, BlockState newState) {
        // Minecraft checks useShapeForLightOcclusion on either state here, not
        // propagatesSkylightDown.
        return oldState != newState && (oldState.getLightBlock() != newState.getLightBlock()
                || oldState.getLightEmission() != newState.getLightEmission()
                || oldState.propagatesSkylightDown() != newState.propagatesSkylightDown());
    }
}
