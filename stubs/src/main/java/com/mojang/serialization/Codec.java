// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (not served): decode/encode with the common combinators.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Boolean> BOOL = primitive(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = primitive((ops, t) -> ops.getNumberValue(t).map(Number::intValue), DynamicOps::createNumeric);
    Codec<Long> LONG = primitive((ops, t) -> ops.getNumberValue(t).map(Number::longValue), DynamicOps::createNumeric);
    Codec<Float> FLOAT = primitive((ops, t) -> ops.getNumberValue(t).map(Number::floatValue), DynamicOps::createNumeric);
    Codec<Double> DOUBLE = primitive((ops, t) -> ops.getNumberValue(t).map(Number::doubleValue), DynamicOps::createNumeric);
    Codec<String> STRING = primitive(DynamicOps::getStringValue, DynamicOps::createString);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** A codec from two functions that see the ops erased to Object, so one lambda serves every ops type. */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> erased(BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder,
                                       BiFunction<DynamicOps<Object>, A, DataResult<Object>> encoder) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // The decoded pair keeps the whole input as its second part, whereas
                // DataFixerUpper's primitive codecs give ops.empty() there.
                return decoder.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, input));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored, so the result is only the encoded value; DataFixerUpper's
                // primitive codecs merge it into the prefix.
                return encoder.apply((DynamicOps<Object>) ops, input).map(t -> (T) t);
            }
        };
    }

    private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                          BiFunction<DynamicOps<Object>, A, Object> write) {
        return erased(read, (ops, value) -> DataResult.success(write.apply(ops, value)));
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return erased((ops, input) -> ops.getMap(input).flatMap(map -> {
            Map<K, V> out = new LinkedHashMap<>();
            for (Pair<Object, Object> entry : map.entries().toList()) {
                var key = keyCodec.parse(ops, entry.getFirst());
                var value = elementCodec.parse(ops, entry.getSecond());
                if (key.isError() || value.isError()) {
                    String error = key.isError() ? key.error().get().message() : value.error().get().message();
                    return DataResult.error(() -> "Map entry " + entry.getFirst() + ": " + error);
                }
                out.put(key.getOrThrow(), value.getOrThrow());
            }
            return DataResult.success(out);
        }), (ops, input) -> {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (var entry : input.entrySet()) {
                var key = keyCodec.encodeStart(ops, entry.getKey());
                var value = elementCodec.encodeStart(ops, entry.getValue());
                if (key.isError() || value.isError()) {
                    return key.isError() ? key : value;
                }
                out.put(key.getOrThrow(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        });
    }

    default Codec<List<A>> listOf() {
        return erased((ops, input) -> ops.getStream(input).flatMap(stream -> {
            List<A> out = new ArrayList<>();
            for (Object element : stream.toList()) {
                var result = parse(ops, element);
                if (result.isError()) {
                    String error = "List element " + out.size() + ": " + result.error().get().message();
                    return DataResult.error(() -> error);
                }
                out.add(result.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        }), (ops, input) -> {
            List<Object> out = new ArrayList<>();
            for (A element : input) {
                var result = encodeStart(ops, element);
                if (result.isError()) {
                    return result;
                }
                out.add(result.getOrThrow());
            }
            return DataResult.success(ops.createList(out.stream()));
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return optionalFieldOf(name).flatXmap(
                value -> value.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + name)),
                value -> DataResult.success(Optional.of(value)));
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.erased((ops, input) -> {
            Object value = input.get(name);
            return value == null ? DataResult.success(Optional.empty())
                    : parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
        }, (ops, input, prefix) -> input.isEmpty() ? DataResult.success(prefix)
                : encodeStart(ops, input.get()).map(value -> {
                    prefix.put(ops.createString(name), value);
                    return prefix;
                }));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return erased((ops, input) -> parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s)),
                (ops, input) -> from.apply(input).flatMap(a -> encodeStart(ops, a)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** The type key is read with this codec; the rest of the same map is read by the codec it names. */
    @SuppressWarnings("unchecked")
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.erased((ops, input) -> {
            Object key = input.get(typeKey);
            if (key == null) {
                return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
            }
            return parse(ops, key).flatMap(a -> ((MapCodec<E>) codec.apply(a)).decode(ops, input));
        }, (ops, input, prefix) -> {
            A a = type.apply(input);
            return encodeStart(ops, a).flatMap(key -> {
                prefix.put(ops.createString(typeKey), key);
                return ((MapCodec<E>) codec.apply(a)).encode(input, ops, prefix);
            });
        });
    }
}
