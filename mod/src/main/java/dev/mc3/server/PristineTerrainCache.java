package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Bounded, thread-safe cache of pristine (carvers-stage, undecorated) terrain sections keyed by
 * {@link SectionPos#asLong}. A miss computes the whole terrain batch once and stores every section
 * of it; concurrent requests for any key of the batch share that computation. Cached sections are
 * shared: callers must not mutate them.
 */
final class PristineTerrainCache {
    private final int maxEntries;
    private final AtomicInteger computed = new AtomicInteger();
    // Access-ordered, so the least recently used section is evicted first. Guarded by itself.
    private final LinkedHashMap<Long, CompletableFuture<LevelChunkSection>> entries;

    PristineTerrainCache(int maxEntries) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // Access order makes get() refresh an entry's age. removeEldestEntry runs after each put,
        // so the map never holds more than maxEntries. A future evicted while pending still
        // completes for callers already holding it, and later requests for its key compute it
        // again.
        this.entries = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<LevelChunkSection>> eldest) {
                return size() > PristineTerrainCache.this.maxEntries;
            }
        };
    }

    int maxEntries() {
        return maxEntries;
    }

    int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    /** Sections computed so far, including ones already evicted. */
    int computedCount() {
        return computed.get();
    }

    /**
     * Returns the section for {@code key}, computing the batch {@code batchKeys} (bottom to top, the
     * order of the computed list) when the key is absent.
     */
    LevelChunkSection sectionBatch(long key, long[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> compute) {
        CompletableFuture<LevelChunkSection> target;
        @SuppressWarnings("unchecked")
        CompletableFuture<LevelChunkSection>[] owned = new CompletableFuture[batchKeys.length];
        boolean computing = false;
        synchronized (entries) {
            target = entries.get(key);
            if (target == null) {
                for (int index = 0; index < batchKeys.length; index++) {
                    if (!entries.containsKey(batchKeys[index])) {
                        owned[index] = new CompletableFuture<>();
                        entries.put(batchKeys[index], owned[index]);
                        computing = true;
                    }
                }
                // Read again after the puts: the key must be one of batchKeys, otherwise no entry
                // was created for it.
                target = entries.get(key);
                if (target == null) {
                    throw new IllegalArgumentException("Key " + key + " is not part of its terrain batch");
                }
            }
        }
        // The batch runs outside the lock, so other keys stay servable meanwhile. Concurrent
        // callers wait on their futures instead of on the map.
        if (computing) {
            try {
                List<LevelChunkSection> sections = compute.get().join();
                if (sections.size() != batchKeys.length) {
                    throw new IllegalStateException("Terrain batch returned " + sections.size()
                            + " sections for " + batchKeys.length + " keys");
                }
                for (int index = 0; index < owned.length; index++) {
                    if (owned[index] != null) {
                        // sections.get(i) belongs to batchKeys[i]. Only slots this call created
                        // are completed and counted.
                        owned[index].complete(sections.get(index));
                        computed.incrementAndGet();
                    }
                }
            } catch (RuntimeException | Error failure) {
                // The two-argument remove drops only this call's futures, never a newer entry
                // stored for the same key after eviction. Once they are removed, later requests
                // compute the batch again rather than finding the failed futures.
                synchronized (entries) {
                    for (int index = 0; index < owned.length; index++) {
                        if (owned[index] != null) {
                            entries.remove(batchKeys[index], owned[index]);
                        }
                    }
                }
                for (CompletableFuture<LevelChunkSection> future : owned) {
                    if (future != null) {
                        future.completeExceptionally(failure);
                    }
                }
                throw failure;
            }
        }
        // Blocks until the owning call completes the future. A failed batch surfaces here wrapped
        // in a CompletionException.
        return target.join();
    }

    /** A never-null terrain source over this cache, generating batches through carvers on a miss. */
    CubeWorldGenRegion.TerrainSource terrainSource(LayeredChunkGenerator generator, RandomState randomState,
            StructureManager carverStructures, long biomeZoomSeed, long worldSeed) {
        return (x, z, y) -> {
            // Every y of one batch maps to the same minimum cube Y, so all callers build identical
            // key lists and share one computation.
            int minCubeY = LayeredChunkGenerator.terrainBatchMinCubeY(y);
            long[] keys = new long[LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE];
            for (int index = 0; index < keys.length; index++) {
                keys[index] = SectionPos.asLong(x, minCubeY + index, z);
            }
            return sectionBatch(SectionPos.asLong(x, y, z), keys,
                    () -> generator.fillCubeBatchThroughCarvers(Blender.empty(), randomState, carverStructures,
                                    CubePos.of(x, y, z), biomeZoomSeed, worldSeed)
                            .thenApply(cubes -> cubes.stream()
                                    .map(LayeredChunkGenerator.GeneratedNoiseCube::section).toList()));
        };
    }
}
