/*
 * Stateless helpers: select picks one available slot by the chosen policy, and interval maps the
 * installed speed-card count to a tick period.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import java.util.function.IntPredicate;
import java.util.random.RandomGenerator;

/** 在可用槽位间按随机、轮询或顺序方式选择槽位，并计算执行间隔。 */
public final class SimulationSchedule {

    private SimulationSchedule() {
    }

    /** 返回选中的槽位，没有可用槽位时返回 -1。 */
    public static int select(
            SimulationSettings.Selection selection,
            int slotCount,
            int cursor,
            IntPredicate available,
            RandomGenerator random) {
        if (slotCount < 1 || cursor < -1 || cursor >= slotCount) {
            throw new IllegalArgumentException("无效槽位范围");
        }
        if (selection == SimulationSettings.Selection.RANDOM) {
            // 线性扫描中进行水库抽样，使每个可用槽位被选中的概率相同。
            int selected = -1;
            int actual = 0;
            for (int slot = 0; slot < slotCount; slot++) {
                if (available.test(slot)) {
                    actual++;
                    // The k-th available slot replaces the pick with chance 1/k; with three
                    // available slots each ends up chosen with chance 1/3.
                    if (random.nextInt(actual) == 0) {
                        selected = slot;
                    }
                }
            }
            return selected;
        }
        // With no cursor the scan starts at 0; SEQUENTIAL rechecks the cursor slot itself, so it
        // stays there while available, and ROUND_ROBIN starts one past it.
        int offset = cursor < 0 ? 0 : selection == SimulationSettings.Selection.SEQUENTIAL ? cursor : cursor + 1;
        for (int attempt = 0; attempt < slotCount; attempt++) {
            // Wraps around: slotCount 4 and cursor 3 under ROUND_ROBIN give offset 4, checking
            // slots 0, 1, 2 and 3.
            int slot = (offset + attempt) % slotCount;
            if (available.test(slot)) {
                return slot;
            }
        }
        return -1;
    }

    /** 按加速卡数量返回执行间隔（tick），从每秒一次到每 tick 一次。 */
    public static int interval(int speedCards) {
        return switch (speedCards) {
            case 0 -> 20;
            case 1 -> 10;
            case 2 -> 5;
            case 3 -> 2;
            case 4 -> 1;
            default -> throw new IllegalArgumentException("加速卡数量越界: " + speedCards);
        };
    }
}
