/*
 * Attaches the furnace batch host interface to the alloy furnace block entity, which is targeted
 * by name and marked @Pseudo so that its absence does not break loading. Both methods ignore the
 * furnace's own state and delegate to UselessSmartDoublingFold, so their results depend only on
 * the pattern and the execution count.
 */
package git.chexson.chexsonsaeutils.mixin.useless;

import appeng.api.crafting.IPatternDetails;

import git.chexson.chexsonsaeutils.integration.uselessmod.UselessFurnaceBatchHost;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessSmartDoublingFold;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * 仅在 AAF 类存在时为其附加可选的折叠推送接口。
 */
@Pseudo
@Mixin(targets = "com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity", remap = false)
public abstract class AdvancedAlloyFurnaceBatchHostMixin implements UselessFurnaceBatchHost {

    @Override
    public long chexsonsaeutils$maxFoldedPushExecutions(IPatternDetails pattern) {
        return UselessSmartDoublingFold.maxFoldedPushExecutions(pattern);
    }

    /**
     * The result may be null, and callers must handle that case.
     */
    @Nullable
    @Override
    public IPatternDetails chexsonsaeutils$foldPushPattern(IPatternDetails pattern,
            long executions) {
        return UselessSmartDoublingFold.foldPushPattern(pattern, executions);
    }
}
