// Stand-in for AE2's appeng.api.config.Setting: a named setting whose values are the constants of one enum.
package appeng.api.config;

import java.util.EnumSet;
import java.util.Set;

public final class Setting<T extends Enum<T>> {
    private final String name;
    private final Class<T> enumClass;
    private final Set<T> values;

    Setting(String name, Class<T> enumClass) {
        this.name = name;
        this.enumClass = enumClass;
        this.values = EnumSet.allOf(enumClass);
    }

    public String getName() {
        return name;
    }

    public Set<T> getValues() {
        return values;
    }

    /** The value named {@code value}; fails for a name that is none of the setting's values. */
    public T getValue(String value) {
        return Enum.valueOf(enumClass, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
