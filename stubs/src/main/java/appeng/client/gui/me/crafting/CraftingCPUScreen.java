// Stand-in for AE2's appeng.client.gui.me.crafting.CraftingCPUScreen: the screen of a crafting CPU menu, laid out from
// its style document; AE2's own status table is not rebuilt, as the stand-in CPU menu sends no status to it.
package appeng.client.gui.me.crafting;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.me.crafting.CraftingCPUMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftingCPUScreen<T extends CraftingCPUMenu> extends AEBaseScreen<T> {
    public CraftingCPUScreen(T menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
    }
}
