// Stand-in for AE2's appeng.menu.locator.ItemMenuHostLocator: finds an item a player holds, and the menu host that
// item makes.
package appeng.menu.locator;

import appeng.api.implementations.menuobjects.IMenuItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface ItemMenuHostLocator extends MenuHostLocator {
    ItemStack locateItem(Player player);

    @Override
    default <T> @Nullable T locate(Player player, Class<T> hostInterface) {
        if (!(locateItem(player).getItem() instanceof IMenuItem menuItem)) return null;
        Object host = menuItem.getMenuHost(player, this, null);
        return hostInterface.isInstance(host) ? hostInterface.cast(host) : null;
    }
}
