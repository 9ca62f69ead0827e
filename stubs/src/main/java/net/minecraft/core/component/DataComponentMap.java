// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: a read-only view of typed components.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface DataComponentMap {
    @Nullable <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default boolean isEmpty() {
        return keySet().isEmpty();
    }

    /** The components a part or machine exports its settings into; nothing here reads them, so none are kept. */
    final class Builder {
        private Builder() {}

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            return this;
        }
    }

    static DataComponentMap of(Map<DataComponentType<?>, Object> components) {
        Map<DataComponentType<?>, Object> copy = Map.copyOf(components);
        return new DataComponentMap() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<? extends T> type) {
                return (T) copy.get(type);
            }

            @Override
            public Set<DataComponentType<?>> keySet() {
                return copy.keySet();
            }
        };
    }
}
