// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty: a property whose
// values are the six directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * The game's DirectionProperty extends EnumProperty, while this stub extends Property directly.
 */
public final class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    private DirectionProperty(String name, List<Direction> values) {
        super(name);
        this.values = values;
    }

    public static DirectionProperty create(String name) {
        return new DirectionProperty(name, List.of(Direction.values()));
    }

    @Override
    public Collection<Direction> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Direction value) {
        return value.getName();
    }
}
