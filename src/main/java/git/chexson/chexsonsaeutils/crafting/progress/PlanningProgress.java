/*
 * Read-only view of a phase name, a step count and the elapsed milliseconds.
 */
package git.chexson.chexsonsaeutils.crafting.progress;

public interface PlanningProgress {
    Snapshot snapshot();

    record Snapshot(String phase, long steps, long elapsedMillis) {
    }
}
