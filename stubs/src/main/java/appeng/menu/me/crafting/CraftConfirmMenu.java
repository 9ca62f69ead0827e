// Stand-in for AE2's appeng.menu.me.crafting.CraftConfirmMenu: the menu that shows a planned job before it starts.
package appeng.menu.me.crafting;

import appeng.api.storage.ITerminalHost;
import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class CraftConfirmMenu extends AEBaseMenu {
    private @Nullable CraftingPlanSummary plan;

    public CraftConfirmMenu(MenuType<?> menuType, int id, Inventory ip, ITerminalHost host) {
        super(menuType, id, ip, host);
    }

    public @Nullable CraftingPlanSummary getPlan() {
        return plan;
    }

    protected void setPlan(@Nullable CraftingPlanSummary plan) {
        this.plan = plan;
    }
}
