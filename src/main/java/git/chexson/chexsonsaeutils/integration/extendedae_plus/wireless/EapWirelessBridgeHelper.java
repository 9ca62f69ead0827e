/*
 * Forwards wireless-link calls from pattern provider logic to the bridge interface the logic may
 * implement. Logic without that interface is skipped, and a NoClassDefFoundError raised when the
 * interface cannot be loaded is logged rather than thrown.
 */
package git.chexson.chexsonsaeutils.integration.extendedae_plus.wireless;

import appeng.helpers.patternprovider.PatternProviderLogic;

import com.extendedae_plus.api.bridge.InterfaceWirelessLinkBridge;

import org.slf4j.LoggerFactory;

public final class EapWirelessBridgeHelper {

    private EapWirelessBridgeHelper() {}

    /**
     * 触发 EAP 的延迟初始化；EAP 接口缺失时只记录错误。
     */
    public static void handleDelayedInit(PatternProviderLogic logic) {
        try {
            if (logic instanceof InterfaceWirelessLinkBridge bridge) {
                bridge.eap$handleDelayedInit();
            }
        } catch (NoClassDefFoundError e) {
            LoggerFactory.getLogger(EapWirelessBridgeHelper.class).error("EAP 无线接口不可用，无法更新供应器无线链接", e);
        }
    }

    /**
     * 刷新无线链接。
     * 返回是否需要继续下一 tick 轮询。
     */
    public static boolean updateWirelessLink(PatternProviderLogic logic) {
        try {
            if (!(logic instanceof InterfaceWirelessLinkBridge bridge)) {
                return false;
            }
            bridge.eap$updateWirelessLink();
            // Only the bridge's own answer can keep next-tick polling going; logic without the
            // bridge and a load failure both return false.
            return bridge.eap$shouldKeepTicking();
        } catch (NoClassDefFoundError e) {
            LoggerFactory.getLogger(EapWirelessBridgeHelper.class).error("EAP 无线接口不可用，无法更新供应器无线链接", e);
            return false;
        }
    }
}
