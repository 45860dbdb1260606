// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Supplier<Fluid> fluid;

    /** The fluid is looked up lazily: Fluids and Blocks register each other during registry bootstrap. */
    public LiquidBlock(Supplier<Fluid> fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // Always the source; Minecraft follows the block's level.
        return fluid.get().defaultFluidState();
    }
}
