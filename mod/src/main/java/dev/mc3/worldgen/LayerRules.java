/*
 * Describes, as codec-decoded data, which structures and placed features a layer keeps and how its
 * mob spawns are reweighted or extended. Every field of every record is optional in the encoded
 * form and falls back to a default that keeps all structures and features, at one attempt each,
 * and keeps the biome's mobs at their normal weights. Lookups are plain list and map checks by id
 * or entity type, so callers ask allows, attemptsMultiplier or weightMultiplier once per
 * candidate.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Per-layer filters for structures, features and mob spawning. Absent fields keep vanilla behaviour. */
public record LayerRules(Structures structures, Features features, Spawning spawning) {
    /**
     * Equal to what the codec yields for an empty object, since each section defaults to its own
     * DEFAULT.
     */
    public static final LayerRules DEFAULT = new LayerRules(Structures.DEFAULT, Features.DEFAULT, Spawning.DEFAULT);

    /**
     * Each section may be omitted; a missing one decodes to that section's DEFAULT rather than
     * failing.
     */
    public static final Codec<LayerRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Structures.CODEC.optionalFieldOf("structures", Structures.DEFAULT).forGetter(LayerRules::structures),
            Features.CODEC.optionalFieldOf("features", Features.DEFAULT).forGetter(LayerRules::features),
            Spawning.CODEC.optionalFieldOf("spawning", Spawning.DEFAULT).forGetter(LayerRules::spawning)
    ).apply(i, LayerRules::new));

    /** Structures by id: all when {@code include} is empty, minus {@code exclude}. */
    public record Structures(boolean enabled, List<Identifier> include, List<Identifier> exclude) {
        /**
         * Enabled with no include or exclude entries, so allows returns true for every id.
         */
        static final Structures DEFAULT = new Structures(true, List.of(), List.of());
        static final Codec<Structures> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Structures::enabled),
                Identifier.CODEC.listOf().optionalFieldOf("include", List.of()).forGetter(Structures::include),
                Identifier.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(Structures::exclude)
        ).apply(i, Structures::new));

        /**
         * Exclude wins over include: with include [a, b] and exclude [b], a passes, b fails, and c
         * fails because include is not empty; enabled false rejects every id.
         */
        public boolean allows(Identifier structure) {
            return enabled && (include.isEmpty() || include.contains(structure)) && !exclude.contains(structure);
        }
    }

    /**
     * Placed features by id, with per-feature attempt multipliers (0 disables, a fraction applies
     * stochastically) and replacements.
     */
    public record Features(boolean enabled, List<Identifier> include, List<Identifier> exclude,
                           Map<Identifier, Double> attempts,
                           Map<Identifier, Holder<PlacedFeature>> replacements) {
        /**
         * Enabled with empty lists and maps, so every feature is allowed at a multiplier of 1.0
         * and none is replaced.
         */
        static final Features DEFAULT = new Features(true, List.of(), List.of(), Map.of(), Map.of());
        /**
         * Both maps are keyed by identifier; an absent attempts map means every allowed feature
         * keeps a multiplier of 1.0.
         */
        static final Codec<Features> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Features::enabled),
                Identifier.CODEC.listOf().optionalFieldOf("include", List.of()).forGetter(Features::include),
                Identifier.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(Features::exclude),
                Codec.unboundedMap(Identifier.CODEC, Codec.DOUBLE).optionalFieldOf("attempts", Map.of())
                        .forGetter(Features::attempts),
                Codec.unboundedMap(Identifier.CODEC, PlacedFeature.CODEC).optionalFieldOf("replacements", Map.of())
                        .forGetter(Features::replacements)
        ).apply(i, Features::new));

        public boolean allows(Identifier feature) {
            return enabled && (include.isEmpty() || include.contains(feature)) && !exclude.contains(feature);
        }

        public double attemptsMultiplier(Identifier feature) {
            // Disallowed features get 0.0; allowed ones get their attempts entry or 1.0, floored
            // at zero, so an entry of 0.5 gives 0.5 and an entry of -2 gives 0.0.
            return allows(feature) ? Math.max(0.0, attempts.getOrDefault(feature, 1.0)) : 0.0;
        }
    }

    /**
     * Mob spawning: whether the biome's own mobs are kept, per-type weight multipliers and
     * excluded types (applied to both), and added spawn entries.
     */
    public record Spawning(boolean enabled, boolean usesOriginalMobs, List<EntityType<?>> exclude,
                           Map<EntityType<?>, Double> weights, List<SpawnAddition> additions) {
        /**
         * Spawning stays enabled and keeps the biome's own mobs, with no exclusions, reweighting
         * or additions.
         */
        static final Spawning DEFAULT = new Spawning(true, true, List.of(), Map.of(), List.of());
        /**
         * Entity types are encoded by their registry name; SpawnAddition reuses this codec.
         */
        private static final Codec<EntityType<?>> ENTITY_TYPE = BuiltInRegistries.ENTITY_TYPE.byNameCodec();
        static final Codec<Spawning> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Spawning::enabled),
                Codec.BOOL.optionalFieldOf("original_mobs", true).forGetter(Spawning::usesOriginalMobs),
                ENTITY_TYPE.listOf().optionalFieldOf("exclude", List.of()).forGetter(Spawning::exclude),
                Codec.unboundedMap(ENTITY_TYPE, Codec.DOUBLE).optionalFieldOf("weights", Map.of())
                        .forGetter(Spawning::weights),
                SpawnAddition.CODEC.listOf().optionalFieldOf("additions", List.of()).forGetter(Spawning::additions)
        ).apply(i, Spawning::new));

        public boolean allows(EntityType<?> type) {
            // Decided by the exclude list alone; any type absent from it passes.
            return !exclude.contains(type);
        }

        public double weightMultiplier(EntityType<?> type) {
            // Excluded types get 0.0; others get their weights entry or 1.0, floored at zero, so a
            // weight of 2.5 for one type yields 2.5 and unlisted types yield 1.0.
            return allows(type) ? Math.max(0.0, weights.getOrDefault(type, 1.0)) : 0.0;
        }
    }

    /** An extra spawn entry for the layer. */
    public record SpawnAddition(MobCategory category, EntityType<?> entityType, int weight, int minCount, int maxCount) {
        /**
         * Category names decode case-insensitively through the enum constant name, so "monster"
         * and "MONSTER" both give MONSTER, and they encode back in lower case.
         */
        private static final Codec<MobCategory> MOB_CATEGORY = Codec.STRING.comapFlatMap(
                name -> {
                    try {
                        return DataResult.success(MobCategory.valueOf(name.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException unknown) {
                        // An unknown name becomes a decode error instead of an exception escaping
                        // the codec.
                        return DataResult.error(() -> "Unknown mob category: " + name);
                    }
                },
                category -> category.name().toLowerCase(Locale.ROOT));
        /**
         * Category, type and weight are required; min_count and max_count each default to 1 when
         * absent.
         */
        static final Codec<SpawnAddition> CODEC = RecordCodecBuilder.create(i -> i.group(
                MOB_CATEGORY.fieldOf("category").forGetter(SpawnAddition::category),
                Spawning.ENTITY_TYPE.fieldOf("type").forGetter(SpawnAddition::entityType),
                Codec.INT.fieldOf("weight").forGetter(SpawnAddition::weight),
                Codec.INT.optionalFieldOf("min_count", 1).forGetter(SpawnAddition::minCount),
                Codec.INT.optionalFieldOf("max_count", 1).forGetter(SpawnAddition::maxCount)
        ).apply(i, SpawnAddition::new));
    }
}
