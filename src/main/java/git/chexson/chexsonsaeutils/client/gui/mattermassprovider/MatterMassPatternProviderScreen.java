/*
 * Shows the matter mass provider's menu with one button. A click asks the menu to cycle the return
 * mode, and the label is rebuilt each frame from the mode the menu reports.
 */
package git.chexson.chexsonsaeutils.client.gui.mattermassprovider;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;

import git.chexson.chexsonsaeutils.menu.mattermassprovider.MatterMassPatternProviderMenu;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The matter mass pattern provider's screen: one button shows the return mode and moves to the next.
 */
public class MatterMassPatternProviderScreen extends AEBaseScreen<MatterMassPatternProviderMenu> {
    private final Button returnModeButton;

    public MatterMassPatternProviderScreen(MatterMassPatternProviderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/matter_mass_pattern_provider.json"));
        this.returnModeButton = widgets.addButton("return_mode", returnModeText(), menu::cycleReturnMode);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // The label is set every frame rather than in the click handler, so it changes only once
        // the menu reports the new mode.
        returnModeButton.setMessage(returnModeText());
    }

    private Component returnModeText() {
        // The mode constant's name ends the translation key, lower-cased under Locale.ROOT so the
        // key does not shift with the player's locale.
        return Component.translatable("gui.chexsonsaeutils.matter_mass_provider.return_mode."
                + menu.getReturnMode().name().toLowerCase(Locale.ROOT));
    }
}
