// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (not served): plain, only what mc3 calls (source states only).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public BlockState createLegacyBlock() {
        return fluid.legacyBlock().defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
