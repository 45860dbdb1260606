// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeatureCountTracker (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Debug counters: decorated chunks and placed features, per level. */
public final class FeatureCountTracker {
    private static final Map<ServerLevel, LongAdder> CHUNKS = new ConcurrentHashMap<>();
    private static final Map<ConfiguredFeature<?, ?>, LongAdder> FEATURES = new ConcurrentHashMap<>();

    private FeatureCountTracker() {
    }

    public static void chunkDecorated(ServerLevel level) {
        CHUNKS.computeIfAbsent(level, l -> new LongAdder()).increment();
    }

    public static void featurePlaced(ServerLevel level, ConfiguredFeature<?, ?> feature, Optional<PlacedFeature> topFeature) {
        // This stub ignores level and topFeature; Minecraft counts placements per level, keyed by
        // feature and placed feature.
        FEATURES.computeIfAbsent(feature, f -> new LongAdder()).increment();
    }
}
