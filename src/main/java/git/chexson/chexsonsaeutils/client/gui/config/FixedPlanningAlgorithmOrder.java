/*
 * Holds an editable order of the fixed planning algorithms that stays a permutation of the
 * defaults. The constructor validates its input, and each mutator only swaps, relocates or resets
 * entries, never adding or dropping one. Snapshots convert both ways: an order is built from a
 * server snapshot, reordered, compared with the snapshot via hasSameOrder, and turned back into a
 * snapshot for saving.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Mutable local planning order, always a permutation of all fixed algorithms.
 */
public final class FixedPlanningAlgorithmOrder {
    /**
     * Default order, graph first. It also defines the set of algorithms every order must contain
     * exactly once.
     */
    private static final List<PlanningAlgorithm> DEFAULTS =
            List.of(PlanningAlgorithm.GRAPH, PlanningAlgorithm.NATIVE_AE2);

    private final ArrayList<PlanningAlgorithm> order;

    public FixedPlanningAlgorithmOrder(List<PlanningAlgorithm> order) {
        validate(order);
        // Copies the list so later changes to the caller's list cannot break the permutation.
        this.order = new ArrayList<>(order);
    }

    public static FixedPlanningAlgorithmOrder defaults() {
        return new FixedPlanningAlgorithmOrder(DEFAULTS);
    }

    public static FixedPlanningAlgorithmOrder from(PlanningAlgorithmOrderSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        return new FixedPlanningAlgorithmOrder(snapshot.order());
    }

    public static List<PlanningAlgorithm> defaultOrder() {
        return DEFAULTS;
    }

    public static void validate(List<PlanningAlgorithm> order) {
        Objects.requireNonNull(order, "order");
        // Equal size plus equal element sets rules out duplicates: [GRAPH, GRAPH] has the right
        // size, but its set lacks NATIVE_AE2. The null and size checks run first because
        // EnumSet.copyOf throws on null elements and on an empty non-EnumSet collection.
        if (order.size() != DEFAULTS.size() || order.stream().anyMatch(Objects::isNull)
                || !EnumSet.copyOf(order).equals(EnumSet.copyOf(DEFAULTS))) {
            throw new IllegalArgumentException("算法顺序必须是全部固定项的唯一排列");
        }
    }

    public List<PlanningAlgorithm> order() {
        return List.copyOf(order);
    }

    public boolean canMoveUp(PlanningAlgorithm algorithm) {
        return order.indexOf(algorithm) > 0;
    }

    public boolean canMoveDown(PlanningAlgorithm algorithm) {
        int index = order.indexOf(algorithm);
        return index >= 0 && index < order.size() - 1;
    }

    public boolean moveUp(PlanningAlgorithm algorithm) {
        int index = order.indexOf(algorithm);
        if (index <= 0) {
            return false;
        }
        swap(order, index, index - 1);
        return true;
    }

    public boolean moveDown(PlanningAlgorithm algorithm) {
        int index = order.indexOf(algorithm);
        if (index < 0 || index >= order.size() - 1) {
            return false;
        }
        swap(order, index, index + 1);
        return true;
    }

    /**
     * Removes the entry and reinserts it at the target index, shifting the entries in between.
     * Moving index 0 to 1 in [GRAPH, NATIVE_AE2] gives [NATIVE_AE2, GRAPH]. An index out of range
     * returns false and changes nothing, while equal indexes count as success.
     */
    public boolean move(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= order.size() || toIndex < 0 || toIndex >= order.size()) {
            return false;
        }
        if (fromIndex == toIndex) {
            return true;
        }
        PlanningAlgorithm moved = order.remove(fromIndex);
        order.add(toIndex, moved);
        return true;
    }

    public void restoreDefaults() {
        order.clear();
        order.addAll(DEFAULTS);
    }

    public boolean isDefault() {
        return order.equals(DEFAULTS);
    }

    public boolean hasSameOrder(PlanningAlgorithmOrderSnapshot snapshot) {
        return order.equals(snapshot.order());
    }

    /**
     * Pairs the current order with a revision and editable flag supplied by the caller, producing
     * the value passed to a bridge save.
     */
    public PlanningAlgorithmOrderSnapshot snapshot(long revision, boolean editable) {
        return new PlanningAlgorithmOrderSnapshot(revision, editable, order);
    }

    private static void swap(List<PlanningAlgorithm> order, int left, int right) {
        PlanningAlgorithm value = order.get(left);
        order.set(left, order.get(right));
        order.set(right, value);
    }
}
