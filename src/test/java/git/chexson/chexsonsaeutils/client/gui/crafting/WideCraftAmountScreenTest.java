/*
 * Checks the screen the client registers for AE2's craft amount menu, without a running server. A
 * menu is opened for a server player through a locator that returns an empty host, and the
 * registered factory builds the screen over it. Amounts are then typed into its field and the
 * hover tooltip is read back. This checks that expressions give exact values beyond the long
 * range, that invalid input disables Next and that fluids are entered in buckets.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ISubMenuHost;
import appeng.core.localization.GuiText;
import appeng.menu.ISubMenu;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.me.crafting.CraftAmountMenu;

import git.chexson.chexsonsaeutils.TestGame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The amount dialog AE2's craft amount menu opens in, as the client registers it. */
class WideCraftAmountScreenTest {
    @Test
    void expressionsGiveExactAmountsBeyondLongAndInvalidOnesAreRefused() {
        WideCraftAmountScreen screen = open(AEItemKey.of(Items.STONE));
        // 1000*1000 evaluates to 1000000; the tooltip shows the result after "=" and then the
        // exact amount.
        assertEquals(List.of("= 1000000", "Exact amount: 1000000"), type(screen, "1000*1000"));
        assertTrue(next(screen).active);
        // 1180591620717411303424 is 2^70, far above Long.MAX_VALUE (about 9.2e18), and must come
        // back digit for digit.
        assertEquals(List.of("= 1180591620717411303424", "Exact amount: 1180591620717411303424"),
                type(screen, "1180591620717411303424"));

        // A trailing operator makes the expression invalid, so the tooltip holds only AE2's
        // invalid-number text and Next becomes inactive.
        assertEquals(List.of(GuiText.InvalidNumber.text().getString()), type(screen, "1000*"));
        assertFalse(next(screen).active);
        // Without a client player a send would throw: Enter on an invalid amount sends nothing.
        assertTrue(screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    @Test
    void fluidAmountsAreTypedInBuckets() {
        // For fluids the field is in buckets: 1.5 B becomes an exact amount of 1500, so one bucket
        // counts as 1000.
        assertEquals(List.of("= 1.5 B", "Exact amount: 1500"), type(open(AEFluidKey.of(Fluids.WATER)), "1.5"));
    }

    /** Types into the amount field and returns the tooltip the field shows when hovered. */
    private static List<String> type(WideCraftAmountScreen screen, String text) {
        EditBox field = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // Clicks the field's top-left corner to focus it before clearing and typing.
        screen.mouseClicked(field.getX(), field.getY(), 0);
        while (!field.getValue().isEmpty()) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
        var graphics = new GuiGraphics();
        // Renders with the mouse on the field so its tooltip is drawn, then returns the tooltip
        // lines as plain strings.
        screen.render(graphics, field.getX(), field.getY(), 0);
        return graphics.tooltip().stream().map(Component::getString).toList();
    }

    private static Button next(WideCraftAmountScreen screen) {
        // Found by AE2's Next label; its active flag shows whether the typed amount was accepted.
        return (Button) screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(GuiText.Next.text().getString())).findFirst().orElseThrow();
    }

    /** Opens AE2's craft amount menu for the key and the screen the client registered for it. */
    @SuppressWarnings("unchecked")
    private static WideCraftAmountScreen open(AEKey key) {
        // Starts the shared test game so that registries and the client's screen factories exist.
        TestGame.game();
        var level = TestGame.level();
        var player = new ServerPlayer(level.getServer(), level, "Dev", 4);
        // The host does nothing on return and shows no icon; it only answers the menu's lookup.
        var host = new ISubMenuHost() {
            @Override
            public void returnToMainMenu(Player player, ISubMenu subMenu) {
            }

            @Override
            public ItemStack getMainMenuIcon() {
                return ItemStack.EMPTY;
            }
        };
        // The locator returns that host for any requested interface and writes nothing to the
        // packet; the menu starts at an amount of 1.
        CraftAmountMenu.open(player, new MenuHostLocator() {
            @Override
            public <T> T locate(Player player, Class<T> hostInterface) {
                return hostInterface.cast(host);
            }

            @Override
            public void writeToPacket(FriendlyByteBuf buf) {
            }
        }, key, 1);
        // The screen comes from the factory registered for CraftAmountMenu.TYPE, so the cast fails
        // if that registration builds a different class.
        var factory = (MenuScreens.ScreenConstructor<CraftAmountMenu, ?>) MenuScreens.getScreenFactory(CraftAmountMenu.TYPE);
        var screen = (WideCraftAmountScreen) factory.create((CraftAmountMenu) player.containerMenu, player.getInventory(), Component.empty());
        // Initialises at 427 by 240 with the existing Minecraft instance, or a new one if there is
        // none, and ticks once before anything is typed.
        screen.init(Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft(), 427, 240);
        screen.tick();
        return screen;
    }
}
