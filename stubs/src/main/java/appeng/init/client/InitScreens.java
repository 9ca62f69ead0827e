// Stand-in for AE2's client screen registration: pairs AE2's menus with their screens and style documents. The
// launcher loads it when it loads AE2 on the client.
package appeng.init.client;

import appeng.client.gui.me.crafting.CraftAmountScreen;
import appeng.client.gui.me.crafting.CraftConfirmScreen;
import appeng.client.gui.me.items.CraftingTermScreen;
import appeng.client.gui.style.StyleManager;
import appeng.menu.me.crafting.CraftAmountMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.items.CraftingTermMenu;

import net.minecraft.client.gui.screens.MenuScreens;

public final class InitScreens {
    static {
        // Screens are registered only for these three menus, unlike AE2, which registers a screen
        // for each of its menus.
        MenuScreens.<CraftAmountMenu, CraftAmountScreen>register(CraftAmountMenu.TYPE,
                (menu, inventory, title) -> new CraftAmountScreen(menu, inventory, title, StyleManager.loadStyleDoc("/screens/craft_amount.json")));
        MenuScreens.<CraftConfirmMenu, CraftConfirmScreen>register(CraftConfirmMenu.TYPE,
                (menu, inventory, title) -> new CraftConfirmScreen(menu, inventory, title, StyleManager.loadStyleDoc("/screens/craft_confirm.json")));
        MenuScreens.<CraftingTermMenu, CraftingTermScreen<CraftingTermMenu>>register(CraftingTermMenu.TYPE,
                (menu, inventory, title) -> new CraftingTermScreen<>(menu, inventory, title,
                        StyleManager.loadStyleDoc("/screens/terminals/crafting_terminal.json")));
    }

    private InitScreens() {}
}
