// Stand-in for AE2's appeng.client.gui.me.crafting.CraftConfirmScreen: shows a planned job: its title says the plan's
// bytes (or that planning runs), Start starts it (active once a plan that is not a simulation is there), Cancel goes
// back.
package appeng.client.gui.me.crafting;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.core.localization.GuiText;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.crafting.CraftingPlanSummary;

import java.text.NumberFormat;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftConfirmScreen extends AEBaseScreen<CraftConfirmMenu> {
    private final Button start;

    public CraftConfirmScreen(CraftConfirmMenu menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        this.start = widgets.addButton("start", GuiText.Start.text(), menu::startJob);
        widgets.addButton("cancel", GuiText.Cancel.text(), menu::goBack);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        CraftingPlanSummary plan = menu.getPlan();
        setTextContent("dialog_title", GuiText.CraftingPlan.text(plan == null ? GuiText.CalculatingWait.text()
                : GuiText.BytesUsed.text(NumberFormat.getInstance().format(plan.getUsedBytes()))));
        start.active = plan != null && !plan.isSimulation();
    }
}
