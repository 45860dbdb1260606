// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not served): plain, only the blocks mc3 and its data name.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", Properties.of().air());
    public static final Block STONE = register("stone", Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of());
    public static final Block DIRT = register("dirt", Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Properties.of());
    public static final Block BEDROCK = register("bedrock", Properties.of());
    public static final Block WATER = register("water", p -> new LiquidBlock(() -> Fluids.WATER, p), Properties.of().noCollision().replaceable().lightBlock(1));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(() -> Fluids.LAVA, p), Properties.of().noCollision().replaceable().lightLevel(15));
    /**
     * Sand and gravel are plain blocks here, so unlike Minecraft's they never fall.
     */
    public static final Block SAND = register("sand", Properties.of());
    public static final Block GRAVEL = register("gravel", Properties.of());
    public static final Block OAK_LOG = register("oak_log", Properties.of());
    /**
     * A plain block here, so unlike Minecraft's leaves it never decays.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", Properties.of().noOcclusion().lightBlock(1));
    public static final Block GLASS = register("glass", Properties.of().noOcclusion());
    public static final Block SANDSTONE = register("sandstone", Properties.of());
    public static final Block TORCH = register("torch", Properties.of().noCollision().lightLevel(14));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().noOcclusion());
    /**
     * A bare BaseRailBlock here, where Minecraft's rail is a RailBlock with a shape property.
     */
    public static final Block RAIL = register("rail", BaseRailBlock::new, Properties.of().noCollision());
    public static final Block ICE = register("ice", Properties.of().noOcclusion().lightBlock(1));
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of());
    public static final Block GLOWSTONE = register("glowstone", Properties.of().lightLevel(15));
    public static final Block VOID_AIR = register("void_air", Properties.of().air());
    public static final Block CAVE_AIR = register("cave_air", Properties.of().air());

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
