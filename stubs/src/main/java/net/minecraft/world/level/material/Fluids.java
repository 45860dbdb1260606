// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (not served): plain, only what mc3 calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    /**
     * Only three fluids exist in this stub, while Minecraft also registers flowing water and
     * flowing lava.
     */
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR));
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA));

    private Fluids() {
    }

    public static void bootstrap() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
