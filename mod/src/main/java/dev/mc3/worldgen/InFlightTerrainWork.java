/*
 * Lets concurrent requests for the same key share one piece of asynchronous work. The first
 * caller's placeholder future goes into the map and is returned to every caller with an equal key
 * while it is present. The placeholder leaves the map before it completes. A caller arriving after
 * that starts new work.
 */
package dev.mc3.worldgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Single-flight de-duplication: equal keys in flight share one future; a key leaves when its work completes. */
final class InFlightTerrainWork<K, V> {
    private final ConcurrentHashMap<K, CompletableFuture<V>> inFlight = new ConcurrentHashMap<>();

    CompletableFuture<V> share(K key, Supplier<CompletableFuture<V>> work) {
        CompletableFuture<V> shared = new CompletableFuture<>();
        // putIfAbsent decides the race atomically: only the caller whose placeholder went in runs
        // the work.
        CompletableFuture<V> existing = inFlight.putIfAbsent(key, shared);
        if (existing != null) {
            return existing;
        }
        try {
            work.get().whenComplete((value, failure) -> {
                // remove(key, shared) only removes this call's own placeholder, never a newer
                // entry for the same key.
                inFlight.remove(key, shared);
                if (failure != null) {
                    shared.completeExceptionally(failure);
                } else {
                    shared.complete(value);
                }
            });
        } catch (Throwable failure) {
            // A supplier that throws before returning a future still frees the key and fails every
            // waiter, instead of leaving the placeholder stuck.
            inFlight.remove(key, shared);
            shared.completeExceptionally(failure);
        }
        return shared;
    }
}
