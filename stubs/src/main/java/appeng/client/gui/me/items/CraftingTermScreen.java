// Stand-in for AE2's appeng.client.gui.me.items.CraftingTermScreen: the crafting terminal's screen; its crafting grid
// is not rebuilt, only the terminal list.
package appeng.client.gui.me.items;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.me.items.CraftingTermMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftingTermScreen<C extends CraftingTermMenu> extends MEStorageScreen<C> {
    public CraftingTermScreen(C menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
    }
}
