/*
 * Drives the wide craft amount dialog from the client screen and follows each request to the
 * confirm menu it lands in. An amount that fits an int goes to AE2's CraftConfirmMenu. A larger
 * amount goes to WideCraftConfirmMenu. An amount beyond a long is refused until a
 * ParallelCpuProvider joins the network. Two AE2LT-tagged tests check how that mod changes the
 * route. The helpers type into the dialog with key events, press buttons by their label and poll
 * with await until the plan, which arrives asynchronously, is present. Each test starts from
 * TestWorld.openStickAmountDialog, whose network is used afterwards to see whether a CPU holds the
 * job.
 */
package git.chexson.chexsonsaeutils.menu.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.client.gui.widgets.ToggleButton;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideCraftAmountScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.crafting.ParallelCpuProvider;

import java.math.BigInteger;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** A player crafts from the BigInt terminal: the amount dialog, then AE2's or the wide confirm menu. */
class WideCraftRequestTest {
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /** Types the amount into the dialog and presses Next. */
    private static void request(StandInLauncher.Server server, String amount) {
        var dialog = assertInstanceOf(WideCraftAmountScreen.class, server.client().screen);
        // The click focuses the field; backspaces clear whatever it already shows, then each
        // character is typed, so expressions such as "2*4" reach the dialog as typed.
        var field = (EditBox) dialog.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        dialog.mouseClicked(field.getX(), field.getY(), 0);
        while (!field.getValue().isEmpty()) dialog.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        amount.chars().forEach(c -> dialog.charTyped((char) c, 0));
        press(dialog, "Next", server);
    }

    private static void press(Screen screen, String label, StandInLauncher.Server server) {
        // Matches the button's visible text exactly; the first match is used, and the test fails
        // when none exists.
        AbstractWidget button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
        // The +1 offsets land just inside the widget's top-left corner, so the click hits the
        // button.
        click(screen, button.getX() + 1, button.getY() + 1, server);
    }

    private static void click(Screen screen, int x, int y, StandInLauncher.Server server) {
        screen.mouseClicked(x, y, 0);
        server.tick();
    }

    private static void await(StandInLauncher.Server server, BooleanSupplier done) {
        // Ten seconds of wall-clock time; the server is ticked on every round because the plan is
        // computed off the tick and only syncs on ticks, and a final tick after success delivers
        // the last packets.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            server.tick();
            Thread.onSpinWait();
        }
        server.tick();
    }

    private static String title(StandInLauncher.Server server) {
        var screen = assertInstanceOf(WideAmountCraftConfirmScreen.class, server.client().screen);
        // The screen is ticked first so that the title reflects the menu's current state before it
        // is read.
        screen.tick();
        return screen.getTextContent("dialog_title").getString();
    }

    @Test
    void anAmountThatFitsAnIntGoesToAe2sConfirmAndStartsOnACpu() {
        TestGame.withServer(server -> {
            var network = TestWorld.openStickAmountDialog(server);
            // "2*4" evaluates to 8, which fits an int, so AE2's own confirm menu is expected;
            // comparing getClass with assertSame rules out any subclass.
            request(server, "2*4");
            assertSame(CraftConfirmMenu.class, server.operator().containerMenu.getClass());
            var confirm = (CraftConfirmMenu) server.client().player.containerMenu;
            await(server, () -> confirm.getPlan() != null);
            assertTrue(title(server).matches("Crafting Plan - Planned in \\d+ ms, \\d+ B, by the AE2 planner"), title(server));
            // The exact byte count the mod syncs must equal the plan's used bytes as a string.
            assertEquals(String.valueOf(confirm.getPlan().getUsedBytes()), confirm.chexsonsaeutils$syncedExactBytes());

            press(server.client().screen, "Start", server);
            assertTrue(network.grid().getCraftingService().isRequesting(STICK), "the CPU holds the job");
            assertInstanceOf(BigIntCraftingTerminalScreen.class, server.client().screen);
        });
    }

    @Test
    void anAmountBeyondIntPlansInTheWideMenuReplansWithCraftLessAndStartsOnACpu() {
        TestGame.withServer(server -> {
            var network = TestWorld.openStickAmountDialog(server);
            // 3000*1000*1000 = 3,000,000,000, above Integer.MAX_VALUE (2,147,483,647) but within a
            // long, so the wide menu takes it.
            request(server, "3000*1000*1000");
            var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
            assertEquals("3000000000", wide.requestedAmount);
            await(server, () -> wide.getPlan() != null);
            assertTrue(wide.getPlan().isSimulation(), "one log is far too few");
            assertTrue(wide.noCPU, "no CPU can hold the plan");

            // replan with craft-less produces a real plan sized to the stock, here 8 sticks from
            // the single log, which the crafting storage can hold.
            wide.replan();
            server.tick();
            await(server, () -> wide.getPlan() != null);
            assertFalse(wide.getPlan().isSimulation());
            assertEquals("8", wide.deliveryAmount, "craft-less plans what one log allows");
            assertFalse(wide.noCPU, "the crafting storage can hold it");
            press(server.client().screen, "Start", server);
            assertTrue(network.grid().getCraftingService().isRequesting(STICK));
        });
    }

    @Test
    @Tag(TestGame.AE2LT_TAG)
    void withAe2ltAnAmountBeyondIntGoesToItsConfirmFromTheDialogDataEnergisticsExtends() {
        TestGame.withServer(server -> {
            TestWorld.openStickAmountDialog(server);
            request(server, "3000*1000*1000");
            // With AE2LT the request stays in AE2's CraftConfirmMenu; its remote plan carries the
            // full 3,000,000,000 as a long.
            assertSame(CraftConfirmMenu.class, server.operator().containerMenu.getClass());
            var confirm = (CraftConfirmMenu) server.operator().containerMenu;
            await(server, () -> confirm.remotePlan() != null);
            assertEquals(3_000_000_000L, confirm.remotePlan().finalOutput().amount());
        });
    }

    @Test
    @Tag(TestGame.AE2LT_TAG)
    void withDataEnergisticsTheDialogsModeToggleAsksForAFinalTotalWhichOnlyTheWideConfirmPlans() {
        TestGame.withServer(server -> {
            TestWorld.openStickAmountDialog(server);
            var dialog = assertInstanceOf(WideCraftAmountScreen.class, server.client().screen);
            dialog.tick();
            var mode = dialog.children().stream().filter(ToggleButton.class::isInstance).findFirst().orElseThrow();
            // The mode toggle is clicked before the amount is typed, so the request is sent as a
            // final total, which only the wide confirm menu plans.
            click(dialog, mode.getX() + 1, mode.getY() + 1, server);
            request(server, "8");
            assertTrue(assertInstanceOf(WideCraftConfirmMenu.class, server.operator().containerMenu).finalTotal);
        });
    }

    @Test
    void goingBackRestoresTheTypedAmount() {
        TestGame.withServer(server -> {
            TestWorld.openStickAmountDialog(server);
            request(server, "3000000000");
            var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
            // goBack returns to the dialog; two ticks for the screen to swap, and the field must
            // show the amount typed before.
            wide.goBack();
            server.tick();
            server.tick();
            var dialog = assertInstanceOf(WideCraftAmountScreen.class, server.client().screen);
            assertEquals("3000000000", ((EditBox) dialog.children().stream().filter(EditBox.class::isInstance)
                    .findFirst().orElseThrow()).getValue());
        });
    }

    @Test
    void anAmountBeyondLongNeedsTheGraphPlannerOfAParallelCpu() {
        TestGame.withServer(server -> {
            var network = TestWorld.openStickAmountDialog(server);
            // 2^70 is beyond the long range.
            var beyond = BigInteger.TWO.pow(70);
            request(server, beyond.toString());
            // Without a parallel CPU the dialog stays open and the operator receives exactly one
            // message saying why.
            assertInstanceOf(WideCraftAmountScreen.class, server.client().screen);
            assertEquals(List.of("Amounts beyond the long range need a parallel crafting CPU on the network."),
                    server.operator().receivedMessages().stream().map(m -> m.getString()).toList());

            // Joining a ParallelCpuProvider whose supplier answers true makes the same request go
            // through to the graph planner.
            network.join(server.server().overworld(), ParallelCpuProvider.class, () -> true);
            request(server, beyond.toString());
            var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
            await(server, () -> wide.getPlan() != null);
            assertEquals(beyond.toString(), wide.deliveryAmount);
            assertTrue(title(server).endsWith("by the Graph planner"), title(server));
            var screen = (WideAmountCraftConfirmScreen) server.client().screen;
            // At the 8 sticks per log shown in the craft-less test, 2^70 sticks need 2^67 logs,
            // and one is stocked, so 2^67 - 1 are missing; that number is too large for a single
            // packet field.
            assertEquals(BigInteger.TWO.pow(67).subtract(BigInteger.ONE),
                    screen.chexsonsaeutils$wideSnapshot().get(WideAmountKind.MISSING, AEItemKey.of(Items.OAK_LOG)),
                    "the exact ledger reaches the client in chunks");
        });
    }

    @Test
    void theConfirmScreenShowsThePlanningPhaseWhilePlanning() {
        TestGame.withServer(server -> {
            TestWorld.openStickAmountDialog(server);
            request(server, "3000000000");
            var wide = (WideCraftConfirmMenu) server.client().player.containerMenu;
            await(server, () -> wide.getPlan() != null);
            // These client-menu fields are set by hand to check the title format: steps shown with
            // a grouping comma during SOLVE, and only the milliseconds for the EXTERNAL phase.
            wide.chexsonsaeutils$planningPhase = "SOLVE";
            wide.chexsonsaeutils$planningSteps = 1200;
            wide.chexsonsaeutils$planningMillis = 35;
            assertEquals("Crafting Plan - Solving: 1,200 steps, 35 ms", title(server));
            wide.chexsonsaeutils$planningPhase = "EXTERNAL";
            assertEquals("Crafting Plan - Planning: 35 ms", title(server));
        });
    }
}
