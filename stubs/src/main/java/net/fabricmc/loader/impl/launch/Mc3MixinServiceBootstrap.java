// Stand-in for Fabric Loader's Mixin service bootstrap (not served): names Mc3MixinService.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class Mc3MixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "mc3";
    }

    @Override
    public String getServiceClassName() {
        return Mc3MixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
