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
    public static final Block GRANITE = register("granite", Properties.of());
    public static final Block DIORITE = register("diorite", Properties.of());
    public static final Block ANDESITE = register("andesite", Properties.of());
    public static final Block DEEPSLATE = register("deepslate", Properties.of());
    public static final Block TUFF = register("tuff", Properties.of());
    public static final Block CALCITE = register("calcite", Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of());
    public static final Block DIRT = register("dirt", Properties.of());
    public static final Block COARSE_DIRT = register("coarse_dirt", Properties.of());
    public static final Block PODZOL = register("podzol", Properties.of());
    public static final Block MUD = register("mud", Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Properties.of());
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Properties.of());
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of());
    public static final Block BEDROCK = register("bedrock", Properties.of());
    public static final Block WATER = register("water", p -> new LiquidBlock(() -> Fluids.WATER, p), Properties.of().noCollision().replaceable().lightBlock(1));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(() -> Fluids.LAVA, p), Properties.of().noCollision().replaceable().lightLevel(15));
    public static final Block SAND = register("sand", Properties.of());
    public static final Block RED_SAND = register("red_sand", Properties.of());
    public static final Block GRAVEL = register("gravel", Properties.of());
    public static final Block GOLD_ORE = register("gold_ore", Properties.of());
    public static final Block IRON_ORE = register("iron_ore", Properties.of());
    public static final Block COAL_ORE = register("coal_ore", Properties.of());
    public static final Block COPPER_ORE = register("copper_ore", Properties.of());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Properties.of());
    public static final Block OAK_LOG = register("oak_log", Properties.of());
    public static final Block OAK_LEAVES = register("oak_leaves", Properties.of().noOcclusion().lightBlock(1));
    public static final Block GLASS = register("glass", Properties.of().noOcclusion());
    public static final Block SANDSTONE = register("sandstone", Properties.of());
    public static final Block SHORT_GRASS = register("short_grass", Properties.of().noCollision().replaceable());
    public static final Block TORCH = register("torch", Properties.of().noCollision().lightLevel(14));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().noOcclusion());
    public static final Block RAIL = register("rail", BaseRailBlock::new, Properties.of().noCollision());
    public static final Block OBSIDIAN = register("obsidian", Properties.of());
    public static final Block SNOW = register("snow", Properties.of().noOcclusion().replaceable());
    public static final Block ICE = register("ice", Properties.of().noOcclusion().lightBlock(1));
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of());
    public static final Block CLAY = register("clay", Properties.of());
    public static final Block PACKED_ICE = register("packed_ice", Properties.of());
    public static final Block NETHERRACK = register("netherrack", Properties.of());
    public static final Block GLOWSTONE = register("glowstone", Properties.of().lightLevel(15));
    public static final Block END_STONE = register("end_stone", Properties.of());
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
