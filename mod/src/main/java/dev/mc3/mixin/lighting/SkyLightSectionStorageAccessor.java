/*
 * Lets other code call SkyLightSectionStorage's isAboveData, hasLightDataAtOrBelow and
 * getBottomSectionY by casting a storage instance to this interface, using Mixin invokers.
 */
package dev.mc3.mixin.lighting;

import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SkyLightSectionStorage.class)
public interface SkyLightSectionStorageAccessor {
    @Invoker("isAboveData")
    boolean mc3$invokeIsAboveData(long sectionPos);

    @Invoker("hasLightDataAtOrBelow")
    boolean mc3$invokeHasLightDataAtOrBelow(int sectionY);

    @Invoker("getBottomSectionY")
    int mc3$invokeGetBottomSectionY();
}
