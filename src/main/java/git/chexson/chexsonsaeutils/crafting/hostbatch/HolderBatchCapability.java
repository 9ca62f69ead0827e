/*
 * Lets a pattern holder cap executions per push, optionally prepare a pattern for an execution
 * count, and report whether it folds patterns.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;

import org.jetbrains.annotations.Nullable;

public interface HolderBatchCapability {
    long maxPushExecutions(IPatternDetails pattern);

    @Nullable
    IPatternDetails preparePushPattern(IPatternDetails pattern, long executions);

    boolean foldsPattern();
}
