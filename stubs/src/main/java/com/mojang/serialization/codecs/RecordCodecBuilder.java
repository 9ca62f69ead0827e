// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.codecs.RecordCodecBuilder: builds a record codec
// from fields with getters. The group/apply chain is typed more plainly than the real one; callers only chain it.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    private RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec, getter);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>()).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    @FunctionalInterface
    interface Decoded<O> {
        O build(Object[] values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <O> MapCodec<O> build(List<RecordCodecBuilder<O, ?>> fields, Decoded<O> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = fields.get(i).codec.decode(ops, input);
                    // The first field that fails to decode ends the whole record with only that
                    // field's message. DataFixerUpper's record codecs go on through the other
                    // fields and join the messages of every failing one.
                    if (value.isError()) return DataResult.error(() -> value.error().orElseThrow().message());
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(factory.build(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                for (RecordCodecBuilder field : fields) {
                    DataResult<Map<String, T>> result = field.codec.encode(field.getter.apply(input), ops, prefix);
                    // Encoding stops at the first field that fails and returns that field's error.
                    // In DataFixerUpper, a failing field does not stop the remaining fields from
                    // being encoded.
                    if (result.isError()) return result;
                }
                return DataResult.success(prefix);
            }
        };
    }

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            this.fields = List.of(f1, f2);
        }

        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, BiFunction<F1, F2, O> factory) {
            return build(fields, values -> factory.apply((F1) values[0], (F2) values[1]));
        }
    }

    @FunctionalInterface
    public interface Function3<F1, F2, F3, R> {
        R apply(F1 f1, F2 f2, F3 f3);
    }

    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P3(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            this.fields = List.of(f1, f2, f3);
        }

        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function3<F1, F2, F3, O> factory) {
            return build(fields, values -> factory.apply((F1) values[0], (F2) values[1], (F3) values[2]));
        }
    }

    @FunctionalInterface
    public interface Function5<F1, F2, F3, F4, F5, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5);
    }

    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P5(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            this.fields = List.of(f1, f2, f3, f4, f5);
        }

        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> factory) {
            return build(fields, values -> factory.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4]));
        }
    }

    public static final class Instance<O> {
        /**
         * Only groups of two, three and five fields exist here. DataFixerUpper's Instance.group
         * has overloads for every count from one to sixteen.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }
    }
}
