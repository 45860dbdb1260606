// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (not served): plain, only what mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

/** The server's light engine (ThreadedLevelLightEngine) does the work; this is the type mc3 reads light through. */
public abstract class LevelLightEngine {
    public abstract LayerLightEventListener getLayerListener(LightLayer layer);

    public abstract void checkBlock(BlockPos pos);

    public abstract void updateSectionStatus(SectionPos pos, boolean isEmpty);

    public abstract boolean hasLightWork();

    public abstract int runLightUpdates();
}
