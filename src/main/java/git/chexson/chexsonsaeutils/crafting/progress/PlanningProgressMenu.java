/*
 * Exposes a planning phase name, a step count and elapsed milliseconds as separate values.
 */
package git.chexson.chexsonsaeutils.crafting.progress;

public interface PlanningProgressMenu {
    String planningPhase();
    long planningSteps();
    long planningElapsedMillis();
}
