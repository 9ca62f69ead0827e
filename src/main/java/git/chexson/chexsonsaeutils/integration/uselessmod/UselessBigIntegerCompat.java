/*
 * Registers the CPU receipt adapter through the bridge only when the mod is loaded and its
 * BigInteger API class is present. Any throwable during the check or the registration is logged as
 * a warning and swallowed, and pushes still work without receipts.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** 在 useless_mod 及其 BigInteger API 都存在时注册 CPU 回执适配器，失败只记警告。 */
public final class UselessBigIntegerCompat {

    private static final Logger LOGGER = LogUtils.getLogger();

    private UselessBigIntegerCompat() {
    }

    public static void registerCpuAdapter() {
        if (!UselessBigIntegerBatchClient.modLoaded()) {
            return;
        }
        try {
            // API 缺失时不触碰桥接类
            if (!UselessBigIntegerBatchClient.apiAvailable()) {
                return;
            }
            UselessBigIntegerApiBridge.registerCpuAdapter();
        } catch (Throwable t) {
            LOGGER.warn("[chexsonsaeutils-bigint] 注册 bigint 回执适配器失败：批次仍可推送，但没有机器侧产出回执", t);
        }
    }
}
