// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.Codec: turns values into a data format and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = simple((ops, value) -> DataResult.success(ops.createString(value)), DynamicOps::getStringValue);
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);

    interface Encode<A> {
        <T> DataResult<T> encode(DynamicOps<T> ops, A value);
    }

    interface Decode<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return of(new Encode<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, N value) {
                return DataResult.success(ops.createNumeric(value));
            }
        }, new Decode<>() {
            @Override
            public <T> DataResult<N> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        });
    }

    private static <A> Codec<A> simple(SimpleEncode<A> encode, SimpleDecode<A> decode) {
        return of(new Encode<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, A value) {
                return encode.encode(ops, value);
            }
        }, new Decode<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return decode.decode(ops, input);
            }
        });
    }

    /** Lambdas over a raw DynamicOps: the format type never matters to the leaf codecs. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    interface SimpleEncode<A> {
        DataResult encode(DynamicOps ops, A value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    interface SimpleDecode<A> {
        DataResult decode(DynamicOps ops, Object input);
    }

    static <A> Codec<A> of(Encode<A> encode, Decode<A> decode) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return encode.encode(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return decode.decode(ops, input);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(new Encode<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, S value) {
                return ((DataResult<A>) from.apply(value)).flatMap(inner -> self.encodeStart(ops, inner));
            }
        }, new Decode<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(inner -> (DataResult<S>) to.apply(inner));
            }
        });
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Encode<>() {
            @Override
            public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> values) {
                List<T> encoded = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> element = self.encodeStart(ops, value);
                    if (element.isError()) return DataResult.error(() -> element.error().orElseThrow().message());
                    encoded.add(element.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded));
            }
        }, new Decode<>() {
            @Override
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    List<A> decoded = new ArrayList<>();
                    for (T element : elements) {
                        DataResult<A> value = self.parse(ops, element);
                        // Decoding stops at the first bad element and keeps only its message,
                        // where the library's list codec goes on and can return the good elements
                        // as a partial result.
                        if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                        // As in the library, a list holds no null elements.
                        decoded.add(Objects.requireNonNull(value.getOrThrow(), "null list element"));
                    }
                    return DataResult.success(decoded);
                });
            }
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding always writes the field, while the library leaves it out when the value equals
        // the default.
        return MapCodec.optionalField(name, this).xmap(value -> value.orElse(defaultValue), Optional::of);
    }
}
