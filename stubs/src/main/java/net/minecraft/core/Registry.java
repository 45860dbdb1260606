// Stand-in for Minecraft's net.minecraft.core.Registry (not served): plain, only what mc3 calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    @Nullable Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(@Nullable T value);

    @Nullable T byId(int id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    default @Nullable T getValue(@Nullable ResourceKey<T> key) {
        return key == null ? null : get(key).map(Holder.Reference::value).orElse(null);
    }

    default @Nullable T getValue(@Nullable Identifier id) {
        return id == null ? null : get(id).map(Holder.Reference::value).orElse(null);
    }

    default boolean containsKey(Identifier id) {
        return get(id).isPresent();
    }

    default boolean containsKey(ResourceKey<T> key) {
        return get(key).isPresent();
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    default Codec<T> byNameCodec() {
        // Encoding an unregistered value passes null on as its id here, where vanilla gives an
        // error result.
        return Identifier.CODEC.comapFlatMap(
                id -> get(id).<DataResult<T>>map(h -> DataResult.success(h.value()))
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                this::getKey);
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }
}
