/*
 * Places the player simulation part on a test network stocked with ten diamonds and opens its
 * screen by having the operator use the block. It then drives the toolbar, the upgrade slot and
 * the amount dialog with clicks and keys. A server tick after each step lets the menu sync.
 * Results are read from the menu's fields, the network's stored amount and the part's config and
 * upgrades.
 */
package git.chexson.chexsonsaeutils.client.gui.playersimulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.menu.SlotSemantics;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.menu.playersimulation.PlayerSimulationMenu;
import git.chexson.chexsonsaeutils.menu.playersimulation.SimulationAmountMenu;
import git.chexson.chexsonsaeutils.parts.playersimulation.PlayerSimulationPart;
import git.chexson.chexsonsaeutils.parts.playersimulation.SimulationSettings;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The panel's screen and the amount dialog it opens, driven as a player does. */
class PlayerSimulationScreenTest {
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);

    @Test
    void theScreenCyclesEachOptionReturnsTheBuffersTakesACardAndSetsASlotsAmountWithinItsMaximum() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level).stock(DIAMOND, 10);
            var part = (PlayerSimulationPart) TestWorld.placeOnBus(server, network, ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE.get(), BlockPos.ZERO);
            // Five diamonds in config slot 0 are drawn from the network into the part's buffer on
            // the next tick, leaving 5 stored until return_buffers brings the count back to 10.
            part.getConfig().setStack(0, new GenericStack(DIAMOND, 5));
            server.tick();
            var player = server.operator();
            // An empty main hand used on the part's block opens its screen on the client.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(BlockPos.ZERO), Direction.UP, BlockPos.ZERO, false));
            server.tick();
            var screen = assertInstanceOf(PlayerSimulationScreen.class, server.client().screen);

            // Each option is clicked once, so each advances one step from its default; the
            // assertions below give where each step lands.
            for (String option : new String[] {"click", "press", "target", "click_face", "selection", "cooldown", "sneaking"}) {
                click(screen, button(screen, option));
            }
            server.tick();
            var menu = screen.getMenu();
            assertEquals(SimulationSettings.Click.LEFT, menu.click);
            assertEquals(SimulationSettings.Press.TAP, menu.press, "press cycled for the left button, which holds by default");
            assertEquals(SimulationSettings.Target.ENTITY, menu.target);
            assertEquals(SimulationSettings.ClickFace.EAST, menu.clickFace);
            assertEquals(SimulationSettings.Selection.SEQUENTIAL, menu.selection);
            assertEquals(SimulationSettings.Cooldown.IGNORE, menu.cooldown);
            assertTrue(menu.sneaking);
            // A client tick refreshes which buttons are visible from the synced settings before
            // the hold button is checked.
            screen.tick();
            assertFalse(button(screen, "hold").visible, "the hold time only shows for a held press");

            assertEquals(BigInteger.valueOf(5), network.stored(DIAMOND));
            click(screen, button(screen, "return_buffers"));
            server.tick();
            assertEquals(BigInteger.TEN, network.stored(DIAMOND));

            // Index 18 lies in the third row of config slots, which stays inactive without a
            // capacity card.
            var thirdRow = menu.getSlots(SlotSemantics.CONFIG).get(18);
            assertFalse(thirdRow.isActive());
            // The card is put on the cursor and clicked into the first upgrade slot, as a player
            // would place it.
            TestWorld.pickUp(server, screen, new ItemStack(AEItems.CAPACITY_CARD));
            TestWorld.clickAt(server, screen, menu.getSlots(SlotSemantics.UPGRADE).get(0));
            assertEquals(1, part.getUpgrades().getInstalledUpgrades(AEItems.CAPACITY_CARD));
            assertTrue(thirdRow.isActive(), "a capacity card opens the third row of slots");

            var slot = menu.getSlots(SlotSemantics.CONFIG).get(0);
            // A middle click (button 2) 8 pixels into config slot 0 opens the amount dialog for
            // that slot.
            screen.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 2);
            server.tick();
            var dialog = assertInstanceOf(SimulationAmountScreen.class, server.client().screen);
            dialog.tick();
            var field = (EditBox) dialog.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            // The dialog starts from the slot's amount, 5; one backspace clears that single digit
            // before 12 is typed and Enter confirms it.
            assertEquals("5", field.getValue());
            dialog.mouseClicked(field.getX(), field.getY(), 0);
            dialog.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            "12".chars().forEach(c -> dialog.charTyped((char) c, 0));
            dialog.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            server.tick();
            assertEquals(12, part.getConfig().getAmount(0));
            assertInstanceOf(PlayerSimulationScreen.class, server.client().screen, "the dialog returns to the panel");

            ((PlayerSimulationScreen) server.client().screen).getMenu().openSetAmount(0);
            server.tick();
            ((SimulationAmountMenu) server.client().player.containerMenu).confirm(500);
            server.tick();
            assertEquals(64, part.getConfig().getAmount(0), "an amount is kept to one stack");
        });
    }

    /** The toolbar button of the option, found by the label it shows. */
    private static AbstractWidget button(PlayerSimulationScreen screen, String option) {
        // A label may carry more lines after a newline; only its first line is compared with the
        // option's translated name.
        return screen.children().stream()
                .filter(w -> w.getMessage().getString().split("\n")[0]
                        .equals(Component.translatable("gui.chexsonsaeutils.simulation." + option).getString()))
                .findFirst().orElseThrow();
    }

    private static void click(PlayerSimulationScreen screen, AbstractWidget button) {
        // Only a press is sent; the settings asserted after a tick show that the toolbar buttons
        // act on the press.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }
}
