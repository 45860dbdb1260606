// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule,
                                     List<Climate.ParameterPoint> spawnTarget, int seaLevel,
                                     boolean disableMobGeneration, boolean aquifersEnabled, boolean oreVeinsEnabled,
                                     boolean useLegacyRandomSource) {
    /** Holders by registry id (no inline settings objects in the stand-in). */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = WorldgenData.holderCodec(Registries.NOISE_SETTINGS);
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> LARGE_BIOMES = key("large_biomes");
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = key("amplified");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");
    public static final ResourceKey<NoiseGeneratorSettings> CAVES = key("caves");
    public static final ResourceKey<NoiseGeneratorSettings> FLOATING_ISLANDS = key("floating_islands");

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(name));
    }

    public boolean isAquifersEnabled() {
        return aquifersEnabled;
    }

    public static NoiseGeneratorSettings dummy() {
        // This surface rule places stone, where Minecraft's dummy settings use an air surface
        // rule.
        return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, Blocks.STONE.defaultBlockState(),
                Blocks.AIR.defaultBlockState(), new NoiseRouter(), SurfaceRules.state(Blocks.STONE.defaultBlockState()),
                List.of(), 63, true, false, false, false);
    }

    /** Plain overworld: stone below a rolling surface near sea level 63, water up to it; grass over dirt, sand in deserts. */
    public static NoiseGeneratorSettings overworld() {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        // Keeps a handful of overworld rules, where Minecraft's overworld surface adds many more,
        // such as badlands terracotta and snowy peaks.
        SurfaceRules.RuleSource surface = SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.verticalGradient("bedrock_floor", VerticalAnchor.bottom(),
                        VerticalAnchor.aboveBottom(5)), SurfaceRules.state(bedrock)),
                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR, SurfaceRules.ifTrue(SurfaceRules.isBiome(Biomes.DESERT),
                        SurfaceRules.state(Blocks.SAND.defaultBlockState()))),
                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.ifTrue(SurfaceRules.waterBlockCheck(-1, 0),
                        SurfaceRules.state(Blocks.GRASS_BLOCK.defaultBlockState()))),
                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR, SurfaceRules.state(Blocks.DIRT.defaultBlockState())));
        return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), new NoiseRouter(), surface, List.of(), 63, false, true, true, false);
    }
}
