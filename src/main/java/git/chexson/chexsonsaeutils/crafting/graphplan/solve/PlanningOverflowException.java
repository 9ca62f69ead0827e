/*
 * Unchecked error for a journal whose row count or column capacity would overflow an int.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

/// 规划日志超出容量时抛出，不填充栈轨迹。
public final class PlanningOverflowException extends RuntimeException {
    public PlanningOverflowException(String message) {
        super(message, null, false, false);
    }
}
