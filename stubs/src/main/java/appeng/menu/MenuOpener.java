// Stand-in for AE2's appeng.menu.MenuOpener: opens a menu type built by MenuTypeBuilder for the host a locator finds.
package appeng.menu;

import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuOpener {
    private MenuOpener() {}

    public static boolean open(MenuType<?> type, Player player, MenuHostLocator locator) {
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        boolean[] created = {false};
        serverPlayer.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.empty();
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                AbstractContainerMenu menu = MenuTypeBuilder.createServerMenu(type, containerId, inventory, locator);
                created[0] = menu != null;
                return menu;
            }
        }, buf -> locator.writeToPacket(buf));
        return created[0];
    }

    public static boolean returnTo(MenuType<?> type, Player player, MenuHostLocator locator) {
        // Only reopens the menu, while AE2's returnTo also marks the reopened menu as having come
        // back from a sub-screen.
        return open(type, player, locator);
    }
}
