// Stand-in for Minecraft's net.minecraft.world.level.biome.FeatureSorter (not served): plain, only what mc3 calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Per step, the distinct features of all sources in first-seen order (no cycle detection). */
public class FeatureSorter {
    /**
     * tryResolveCycles is ignored. Features from disagreeing biomes keep first-seen order, where
     * Minecraft throws on inconsistent ordering.
     */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> sources,
            Function<T, List<HolderSet<PlacedFeature>>> toFeatures, boolean tryResolveCycles) {
        List<Set<PlacedFeature>> steps = new ArrayList<>();
        for (T source : sources) {
            List<HolderSet<PlacedFeature>> perStep = toFeatures.apply(source);
            for (int step = 0; step < perStep.size(); step++) {
                while (steps.size() <= step) {
                    steps.add(new LinkedHashSet<>());
                }
                for (Holder<PlacedFeature> feature : perStep.get(step)) {
                    steps.get(step).add(feature.value());
                }
            }
        }
        List<StepFeatureData> result = new ArrayList<>(steps.size());
        for (Set<PlacedFeature> step : steps) {
            List<PlacedFeature> features = List.copyOf(step);
            Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < features.size(); i++) {
                index.put(features.get(i), i);
            }
            result.add(new StepFeatureData(features, feature -> index.getOrDefault(feature, -1)));
        }
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
