// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec (not served): a codec for the fields of one map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Puts this codec's fields of {@code input} into {@code prefix} and returns it. */
    public abstract <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> prefix);

    /** A map codec from two functions that see the ops erased to Object. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <A> MapCodec<A> erased(BiFunction<DynamicOps<Object>, MapLike<Object>, DataResult<A>> decoder,
                                  Function3<DynamicOps<Object>, A, Map<Object, Object>, DataResult<Map<Object, Object>>> encoder) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return decoder.apply((DynamicOps<Object>) ops, (MapLike<Object>) input);
            }

            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> prefix) {
                return encoder.apply((DynamicOps<Object>) ops, input, (Map) prefix).map(map -> (Map<T, T>) (Map) map);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return erased((ops, input) -> DataResult.success(value), (ops, input, prefix) -> DataResult.success(prefix));
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the fields go into a fresh map; DataFixerUpper's map
                // codec merges them into the given prefix.
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    @SuppressWarnings("unchecked")
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return erased((ops, input) -> decode(ops, input).flatMap(value -> to.apply(value).map(s -> (S) s)),
                (ops, input, prefix) -> from.apply(input).flatMap(value -> encode(value, ops, prefix)));
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
}
