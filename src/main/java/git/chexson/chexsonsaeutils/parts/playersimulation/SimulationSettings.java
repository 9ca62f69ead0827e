/*
 * Groups the panel's option enums, with next cycling any enum's values in declaration order.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import net.minecraft.core.Direction;

/** 玩家模拟面板的各项设置枚举。 */
public final class SimulationSettings {

    public enum Selection {
        RANDOM,
        ROUND_ROBIN,
        SEQUENTIAL
    }

    public enum Click {
        LEFT,
        RIGHT
    }

    public enum ClickFace {
        AUTO(null),
        EAST(Direction.EAST),
        SOUTH(Direction.SOUTH),
        WEST(Direction.WEST),
        NORTH(Direction.NORTH),
        UP(Direction.UP),
        DOWN(Direction.DOWN);

        private final Direction direction;

        ClickFace(Direction direction) {
            this.direction = direction;
        }

        /**
         * AUTO has no fixed direction and passes the detected face through; every other constant
         * overrides it.
         */
        public Direction resolve(Direction detected) {
            return direction == null ? detected : direction;
        }
    }

    public enum Press {
        TAP,
        HOLD
    }

    public enum Hold {
        SHORT(10),
        NORMAL(20),
        LONG(40),
        EXTENDED(200),
        /**
         * Carries -1 instead of a positive tick count like the other constants.
         */
        CONTINUOUS(-1);

        public final int ticks;

        Hold(int ticks) {
            this.ticks = ticks;
        }
    }

    public enum Target {
        BLOCK,
        ENTITY,
        AIR
    }

    public enum Cooldown {
        MATCH,
        IGNORE
    }

    private SimulationSettings() {
    }

    /** 循环切换到下一个枚举值。 */
    public static <T extends Enum<T>> T next(T value, T[] values) {
        // values must be the enum's values() array in ordinal order; for example SEQUENTIAL has
        // ordinal 2, so (2 + 1) % 3 = 0 wraps to RANDOM.
        return values[(value.ordinal() + 1) % values.length];
    }
}
