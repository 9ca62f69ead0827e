// Stand-in for AE2's appeng.menu.me.items.CraftingTermMenu: the crafting terminal's menu.
package appeng.menu.me.items;

import appeng.api.storage.ITerminalHost;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.common.MEStorageMenu;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class CraftingTermMenu extends MEStorageMenu {
    public static final MenuType<CraftingTermMenu> TYPE = MenuTypeBuilder
            .create((int id, Inventory inventory, ITerminalHost host) -> new CraftingTermMenu(id, inventory, host), ITerminalHost.class)
            .buildUnregistered(ResourceLocation.parse("ae2:craftingterm"));

    public CraftingTermMenu(int id, Inventory playerInventory, ITerminalHost host) {
        this(TYPE, id, playerInventory, host, true);
    }

    public CraftingTermMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host, boolean bindInventory) {
        super(menuType, id, playerInventory, host, bindInventory);
    }
}
