// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: typed values by dotted path, defaults,
// ranges and validators, loaded from the values the config tracker reads.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private volatile boolean loaded;
    private Runnable saver = () -> {};

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
        values.values().forEach(value -> value.spec = this);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized boolean load(Map<String, Object> raw, Runnable save) {
        boolean corrected = false;
        for (var entry : values.entrySet()) {
            corrected |= !entry.getValue().accept(raw.get(entry.getKey()));
        }
        this.saver = save;
        this.loaded = true;
        return corrected;
    }

    @Override
    public void unload() {
        loaded = false;
    }

    @Override
    public Map<String, Object> values() {
        Map<String, Object> current = new LinkedHashMap<>();
        values.forEach((path, value) -> current.put(path, value.current));
        return current;
    }

    @Override
    public Map<String, String> comments() {
        return comments;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            // The key is dropped here; NeoForge keeps it as the value's translation key for its
            // config screen.
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            takeComment(String.join(".", currentPath));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        private void takeComment(String path) {
            if (pendingComment != null) comments.put(path, pendingComment);
            pendingComment = null;
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            var full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            String key = String.join(".", full);
            if (values.containsKey(key)) throw new IllegalArgumentException("Config value " + key + " is defined twice");
            takeComment(key);
            values.put(key, value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, defaultValue, type::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // The range is not added to the value's comment here, as NeoForge does with a "Range:"
            // line.
            return add(path, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;
        private volatile T current;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.current = defaultValue;
        }

        /** Converts and validates a value read from the file; a missing or invalid one takes the default. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            Object converted = convert(raw);
            if (converted != null && validator.test(converted)) {
                current = (T) converted;
                return true;
            }
            // An out-of-range number also takes the default here, where NeoForge clamps a number
            // outside a range to the nearer bound.
            current = defaultValue;
            return false;
        }

        Object convert(Object raw) {
            if (raw instanceof Number number && defaultValue instanceof Integer) {
                return number.longValue() == number.intValue() ? number.intValue() : null;
            }
            return raw;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return current;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            current = value;
        }

        public void save() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot save config value before config is loaded.");
            spec.saver.run();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, Boolean.class::isInstance);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, value -> value instanceof Integer n && n >= min && n <= max);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(defaultValue, value -> value instanceof Long n && n >= min && n <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number ? number.longValue() : raw;
        }
    }
}
