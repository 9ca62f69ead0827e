/*
 * Opens the matter mass pattern provider menu on the server with PLAYER as its return mode, and
 * writes that mode into the open buffer so the client builds its menu in the same mode. The first
 * child of the screen is the mode button. Three clicks must move both the server and the client
 * menus through PASS_THROUGH, NETWORK and PLAYER, and the button's label must end back at its
 * starting text.
 */
package git.chexson.chexsonsaeutils.menu.mattermassprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.bootstrap.mattermass.MatterMassPatternProviderMenuRegistration;
import git.chexson.chexsonsaeutils.client.gui.mattermassprovider.MatterMassPatternProviderScreen;
import git.chexson.chexsonsaeutils.helpers.mattermassprovider.ReturnMode;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;

import org.junit.jupiter.api.Test;

class MatterMassPatternProviderMenuTest {
    @Test
    void theMenuOpensWithItsReturnModeAndItsScreenCyclesTheModes() {
        TestGame.withServer(server -> {
            server.operator().openMenu(new SimpleMenuProvider((id, inventory, player) ->
                    new MatterMassPatternProviderMenu(id, inventory, ReturnMode.PLAYER), Component.empty()),
                    buf -> buf.writeEnum(ReturnMode.PLAYER));
            server.tick();
            var serverMenu = (MatterMassPatternProviderMenu) server.operator().containerMenu;
            assertEquals(MatterMassPatternProviderMenuRegistration.MATTER_MASS_PATTERN_PROVIDER_MENU.get(), serverMenu.getType());
            var screen = assertInstanceOf(MatterMassPatternProviderScreen.class, server.client().screen);
            var button = screen.children().getFirst();
            assertEquals("Return to: player", button.getMessage().getString());

            for (ReturnMode next : List.of(ReturnMode.PASS_THROUGH, ReturnMode.NETWORK, ReturnMode.PLAYER)) {
                // Two ticks per click: one to send the change to the server and one to sync the
                // new mode back to the client menu.
                screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
                server.tick();
                server.tick();
                assertEquals(next, serverMenu.getReturnMode());
                assertEquals(next, screen.getMenu().getReturnMode());
            }
            assertEquals("Return to: player", button.getMessage().getString());
        });
    }
}
