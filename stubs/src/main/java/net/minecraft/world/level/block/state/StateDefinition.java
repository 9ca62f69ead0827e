// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties a block's states
// have, collected by its builder when the block is made.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;

    private StateDefinition(Map<String, Property<?>> properties) {
        this.properties = Map.copyOf(properties);
    }

    public @Nullable Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public java.util.Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public static final class Builder<O, S> {
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        /**
         * Only duplicate names are rejected here, while Minecraft also checks each added
         * property's name and its values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Duplicate block state property " + property.getName());
                }
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(properties);
        }
    }
}
