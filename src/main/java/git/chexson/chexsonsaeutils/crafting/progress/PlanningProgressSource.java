/*
 * Supplies a PlanningProgress, or null when none is available.
 */
package git.chexson.chexsonsaeutils.crafting.progress;

import org.jetbrains.annotations.Nullable;

public interface PlanningProgressSource {
    @Nullable PlanningProgress planningProgress();
}
