// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (not served): plain, only what mc3 calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;

public class Fluid {
    private final FluidState defaultFluidState;
    private final Supplier<Block> legacyBlock;

    public Fluid(Supplier<Block> legacyBlock) {
        this.legacyBlock = legacyBlock;
        this.defaultFluidState = new FluidState(this);
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    Block legacyBlock() {
        return legacyBlock.get();
    }
}
