// Stand-in for Minecraft's data-driven worldgen registries (vanilla loads them from data packs; not served): plain, only what mc3 calls.
package net.minecraft.data.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * The worldgen registries a server puts into its RegistryAccess: biomes {@code minecraft:plains} and
 * {@code minecraft:desert}, noise settings {@code minecraft:overworld}, and empty noise, structure, structure set,
 * placed/configured feature and configured carver registries. One shared instance per JVM.
 */
public final class WorldgenData {
    private static volatile List<Registry<?>> registries;

    private WorldgenData() {
    }

    public static List<Registry<?>> registries() {
        List<Registry<?>> built = registries;
        if (built == null) {
            synchronized (WorldgenData.class) {
                built = registries;
                if (built == null) {
                    built = build();
                    registries = built;
                }
            }
        }
        return built;
    }

    private static List<Registry<?>> build() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Registry.register(biomes, Biomes.PLAINS, new Biome.BiomeBuilder().temperature(0.8F).downfall(0.4F)
                .mobSpawnSettings(new MobSpawnSettings.Builder()
                        .addSpawn(MobCategory.CREATURE, 12, new MobSpawnSettings.SpawnerData(EntityType.SHEEP, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 10, new MobSpawnSettings.SpawnerData(EntityType.PIG, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 10, new MobSpawnSettings.SpawnerData(EntityType.CHICKEN, 4, 4))
                        .addSpawn(MobCategory.CREATURE, 8, new MobSpawnSettings.SpawnerData(EntityType.COW, 4, 4))
                        .addSpawn(MobCategory.MONSTER, 95, new MobSpawnSettings.SpawnerData(EntityType.ZOMBIE, 4, 4))
                        .addSpawn(MobCategory.MONSTER, 100, new MobSpawnSettings.SpawnerData(EntityType.SKELETON, 4, 4))
                        .build())
                .build());
        Registry.register(biomes, Biomes.DESERT, new Biome.BiomeBuilder().hasPrecipitation(false).temperature(2.0F)
                .downfall(0.0F).build());
        MappedRegistry<NoiseGeneratorSettings> noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        Registry.register(noiseSettings, NoiseGeneratorSettings.OVERWORLD, NoiseGeneratorSettings.overworld());
        return List.of(biomes, noiseSettings, new MappedRegistry<>(Registries.NOISE), new MappedRegistry<>(Registries.STRUCTURE),
                new MappedRegistry<>(Registries.STRUCTURE_SET), new MappedRegistry<>(Registries.PLACED_FEATURE),
                new MappedRegistry<>(Registries.CONFIGURED_FEATURE), new MappedRegistry<>(Registries.CONFIGURED_CARVER));
    }

    /** Holders of one of these registries, written as their id. */
    @SuppressWarnings("unchecked")
    public static <T> Codec<Holder<T>> holderCodec(ResourceKey<? extends Registry<T>> registryKey) {
        return Identifier.CODEC.flatXmap(id -> {
            for (Registry<?> registry : registries()) {
                if (registry.key().equals(registryKey)) {
                    return ((Registry<T>) registry).get(id).<DataResult<Holder<T>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Unknown " + registryKey.identifier() + " entry: " + id));
                }
            }
            return DataResult.error(() -> "Unknown registry: " + registryKey.identifier());
        }, holder -> holder.unwrapKey().map(key -> DataResult.success(key.identifier()))
                .orElseGet(() -> DataResult.error(() -> "Unregistered " + registryKey.identifier() + " holder")));
    }
}
