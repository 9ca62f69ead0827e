// Stand-in for AE2's appeng.api.storage.ISubMenuHost: a host whose sub-menus can return to its main menu.
package appeng.api.storage;

import appeng.menu.ISubMenu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ISubMenuHost {
    void returnToMainMenu(Player player, ISubMenu subMenu);

    ItemStack getMainMenuIcon();
}
