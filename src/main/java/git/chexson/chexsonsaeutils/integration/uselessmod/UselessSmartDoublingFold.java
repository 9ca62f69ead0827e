/*
 * Folds several pushes of a pattern into one scaled pattern through SmartDoublingPatterns. Any
 * RuntimeException becomes 0 or null, so callers fall back to the unscaled pattern.
 * foldPushPattern checks the requested count against maxFoldedPushExecutions before scaling, and a
 * static flag makes only the first successful fold log at info level.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.crafting.IPatternDetails;

import com.mojang.logging.LogUtils;
import com.sorrowmist.useless.content.machines.advanced_alloy_furnace.ae.SmartDoublingPatterns;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * 借助 {@link SmartDoublingPatterns} 把多次推送折叠成单个放大样板；
 * 任何失败都返回 null，由调用方回退到原样板。
 */
public final class UselessSmartDoublingFold {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicBoolean FIRST_FOLD = new AtomicBoolean(); // 仅首次成功折叠时记录日志

    private UselessSmartDoublingFold() {
    }

    /**
     * 样板可安全折叠的最大推送次数；样板为空或计算失败时返回 0。
     */
    public static long maxFoldedPushExecutions(@Nullable IPatternDetails pattern) {
        if (pattern == null) {
            return 0L;
        }
        try {
            // The limit is computed on the unwrapped pattern, and a failure there means no
            // folding.
            return SmartDoublingPatterns.maximumSafeMultiplier(SmartDoublingPatterns.unwrap(pattern));
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * 把样板按推送次数放大；次数不大于 1、超过安全上限或放大失败时返回 null。
     */
    @Nullable
    public static IPatternDetails foldPushPattern(@Nullable IPatternDetails pattern, long foldedExecutions) {
        // A count of one or less is not a fold.
        if (pattern == null || foldedExecutions <= 1) {
            return null;
        }
        try {
            // If the limit is 8, a request for 12 returns null. A limit of 0 rejects every
            // request.
            if (foldedExecutions > maxFoldedPushExecutions(pattern)) {
                return null;
            }
            // Scales the pattern as passed, not the unwrapped one used for the limit.
            IPatternDetails scaled = SmartDoublingPatterns.scale(pattern, foldedExecutions);
            // compareAndSet lets exactly one caller win the log, even under concurrent folds.
            if (FIRST_FOLD.compareAndSet(false, true)) {
                LOGGER.info("[chexsonsaeutils-foldhost] folded push executions={} shell={}", foldedExecutions, scaled.getClass().getName());
            }
            return scaled;
        } catch (RuntimeException e) {
            // Unlike success, every failure is logged.
            LOGGER.warn("[chexsonsaeutils-foldhost] fold failed executions={}", foldedExecutions, e);
            return null;
        }
    }
}
