// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.LevelReader;

public class Biome {
    /** Biome holders by registry id. */
    public static final Codec<Holder<Biome>> CODEC = WorldgenData.holderCodec(Registries.BIOME);
    private final boolean hasPrecipitation;
    private final float temperature;
    private final EnvironmentAttributeMap attributes;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;

    Biome(BiomeBuilder builder) {
        this.hasPrecipitation = builder.hasPrecipitation;
        this.temperature = builder.temperature;
        this.attributes = builder.attributes;
        this.specialEffects = builder.specialEffects;
        this.generationSettings = builder.generationSettings;
        this.mobSettings = builder.mobSpawnSettings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public EnvironmentAttributeMap getAttributes() {
        return attributes;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** Plain: cold biomes freeze water (no light or height-temperature checks). */
    public boolean shouldFreeze(LevelReader level, BlockPos pos) {
        // Any fluid, lava included, freezes here, where Minecraft needs water. Only the base
        // temperature is used.
        return temperature < 0.15F && !level.getBlockState(pos).getFluidState().isEmpty();
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private float temperature = 0.5F;
        /**
         * Stored but never passed to the built Biome.
         */
        private float downfall = 0.5F;
        private EnvironmentAttributeMap attributes = EnvironmentAttributeMap.EMPTY;
        private BiomeSpecialEffects specialEffects = new BiomeSpecialEffects(4159204);
        private BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;
        private MobSpawnSettings mobSpawnSettings = MobSpawnSettings.EMPTY;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(float downfall) {
            this.downfall = downfall;
            return this;
        }

        public BiomeBuilder putAttributes(EnvironmentAttributeMap attributes) {
            this.attributes = attributes;
            return this;
        }

        public BiomeBuilder specialEffects(BiomeSpecialEffects specialEffects) {
            this.specialEffects = specialEffects;
            return this;
        }

        public BiomeBuilder generationSettings(BiomeGenerationSettings generationSettings) {
            this.generationSettings = generationSettings;
            return this;
        }

        public BiomeBuilder mobSpawnSettings(MobSpawnSettings mobSpawnSettings) {
            this.mobSpawnSettings = mobSpawnSettings;
            return this;
        }

        /**
         * Unset parameters fall back to the defaults above, while Minecraft's builder throws when
         * one is missing.
         */
        public Biome build() {
            return new Biome(this);
        }
    }
}
