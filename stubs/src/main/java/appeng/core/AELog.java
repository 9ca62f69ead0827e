// Stand-in for AE2's appeng.core.AELog: AE2's logger, formatting its messages with String.format.
package appeng.core;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class AELog {
    private static final Logger LOGGER = LogUtils.getLogger();

    private AELog() {}

    public static void warn(String format, Object... params) {
        LOGGER.warn(String.format(format, params));
    }

    public static void error(Throwable exception, String format, Object... params) {
        LOGGER.error(String.format(format, params), exception);
    }
}
