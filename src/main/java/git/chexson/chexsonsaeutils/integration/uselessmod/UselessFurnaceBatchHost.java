package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.crafting.IPatternDetails;

import org.jetbrains.annotations.Nullable;

/**
 * 可把多次推送折叠成单个放大样板的机器宿主接口（参见 {@link UselessSmartDoublingFold}）。
 */
public interface UselessFurnaceBatchHost {

    /** 该样板最多能折叠的推送次数。 */
    long chexsonsaeutils$maxFoldedPushExecutions(IPatternDetails abstractPattern);

    /** 把样板按推送次数折叠；不可折时返回 null。 */
    @Nullable
    IPatternDetails chexsonsaeutils$foldPushPattern(IPatternDetails abstractPattern, long foldedExecutions);
}
