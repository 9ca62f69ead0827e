/*
 * Shows the page upgrade's menu through AE2's screen base, laid out by its style document, and
 * each frame refreshes one text line with the provider's page count and the most pages it can
 * have, both as the menu reports them.
 */
package git.chexson.chexsonsaeutils.client.gui.custompatternupgrade;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;

import git.chexson.chexsonsaeutils.menu.custompatternupgrade.CustomPatternUpgradeMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The page upgrade's screen: its one slot and the provider's pages out of the most it can have. */
public class CustomPatternUpgradeScreen extends AEBaseScreen<CustomPatternUpgradeMenu> {
    public CustomPatternUpgradeScreen(CustomPatternUpgradeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/custom_pattern_upgrade.json"));
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // This is read again before every render, so the line follows whatever the menu reports
        // now; the two numbers fill the translation's two arguments in that order.
        setTextContent("pages", Component.translatable("gui.chexsonsaeutils.custom_pattern_upgrade.pages", menu.getPages(),
                menu.getMaxPages()));
    }
}
