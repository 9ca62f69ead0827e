/*
 * Registers replacement screens for AE2's craft amount and craft confirm menus by writing
 * constructors into the vanilla menu screen table through an accessor. It also binds the handler
 * for the amount-restore payload.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.menu.me.crafting.CraftAmountMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.mixin.minecraft.client.MenuScreensAccessor;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;

/** 把 AE2 的合成数量屏和合成确认屏替换为宽域实现。 */
public final class WideAmountCraftConfirmRegistration {
    private static final Logger LOGGER = LogUtils.getLogger();

    private WideAmountCraftConfirmRegistration() {}

    public static void register() {
        var amountScreen = (MenuScreens.ScreenConstructor<CraftAmountMenu, WideCraftAmountScreen>)
                WideCraftAmountScreen::new;
        MenuScreensAccessor.chexsonsaeutils$getScreens().put(CraftAmountMenu.TYPE, amountScreen);
        // The payload is applied only while a WideCraftAmountScreen is the open screen; otherwise
        // it is dropped.
        CraftingAmountRestorePayload.bind(payload -> {
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof WideCraftAmountScreen wide) {
                wide.restore(payload.amount(), payload.missing());
            }
        });

        // If this fails, the failure is logged and the confirm menu keeps its existing screen. The
        // amount screen replacement made above stays in place.
        try {
            var constructor = (MenuScreens.ScreenConstructor<CraftConfirmMenu, WideAmountCraftConfirmScreen>)
                    WideAmountCraftConfirmScreen::new;
            MenuScreensAccessor.chexsonsaeutils$getScreens().put(CraftConfirmMenu.TYPE, constructor);
            LOGGER.info("[chexsonsaeutils] 合成确认屏已替换为宽域显示版（WideAmountCraftConfirmScreen）");
        } catch (RuntimeException e) {
            LOGGER.warn("[chexsonsaeutils] 宽域合成确认屏注册失败，沿用 AE2 原生屏", e);
        }
    }
}
