// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener (not served): plain, only what mc3 calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import org.jetbrains.annotations.Nullable;

public interface LayerLightEventListener {
    void checkBlock(BlockPos pos);

    boolean hasLightWork();

    int runLightUpdates();

    /**
     * Empty default here; Minecraft makes every listener implement this.
     */
    default void updateSectionStatus(SectionPos pos, boolean isEmpty) {
    }

    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
