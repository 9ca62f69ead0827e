// Stand-in for AE2's appeng.client.gui.implementations.AESubScreen: the back button of a sub-menu's screen, which has
// the server return the player to the host's main menu.
package appeng.client.gui.implementations;

import appeng.client.gui.WidgetContainer;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;

import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class AESubScreen {
    private AESubScreen() {}

    public static <M extends AEBaseMenu & ISubMenu> void addBackButton(M menu, String id, WidgetContainer widgets) {
        widgets.addButton(id, menu.getHost().getMainMenuIcon().getHoverName(), () -> NetworkRegistry.runOnOtherSide(menu.getPlayer(), () -> {
            if (NetworkRegistry.counterpart(menu.getPlayer(), menu) instanceof ISubMenu server && server instanceof AEBaseMenu base) {
                server.getHost().returnToMainMenu(base.getPlayer(), server);
            }
        }));
    }
}
