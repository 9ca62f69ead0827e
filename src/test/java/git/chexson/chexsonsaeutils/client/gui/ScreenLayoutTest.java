/*
 * Opens, one after another, each screen reached from the mod's blocks, parts, items and crafting
 * dialogs, and runs check after each. check ticks twice, then asserts three things: the client's
 * container screen fits a 427 × 240 window, its active slots lie inside the screen image, and its
 * widgets lie inside the image or, for widgets wholly left of it, inside the window. use places a
 * held stack or clicks a block with an empty hand, checking only in the second case. press clicks
 * the first matching widget and checks the resulting screen. inside is the rectangle test all of
 * these rely on.
 */
package git.chexson.chexsonsaeutils.client.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.parts.IPart;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEParts;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.PlanGraphOpenButton;
import git.chexson.chexsonsaeutils.helpers.mattermassprovider.ReturnMode;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.menu.custompatternencoder.CustomPatternEncoderMenu;
import git.chexson.chexsonsaeutils.menu.custompatternupgrade.CustomPatternUpgradeMenu;
import git.chexson.chexsonsaeutils.menu.mattermassprovider.MatterMassPatternProviderMenu;
import git.chexson.chexsonsaeutils.menu.playersimulation.PlayerSimulationMenu;
import git.chexson.chexsonsaeutils.parts.playersimulation.PlayerSimulationPart;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.util.stream.Stream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** Each screen the mod opens keeps its shown slots and its widgets inside its image, which fits the game's window. */
class ScreenLayoutTest {
    @Test
    void theScreensOfTheBlocksAndPartsAPlayerUses() {
        TestGame.withServer(server -> {
            var player = server.operator();
            var provider = new BlockPos(0, 65, 0);
            // Using the provider item on the top face of the block below places the provider at
            // (0,65,0). The empty-hand use that follows then clicks it and checks its screen.
            use(server, new ItemStack(CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_ITEM.get()),
                    provider.relative(Direction.DOWN));
            use(server, ItemStack.EMPTY, provider);
            // No block or item opens these three; they open as their own tests open them.
            MenuOpener.open(CustomPatternUpgradeMenu.TYPE, player,
                    MenuLocators.forBlockEntity(player.level().getBlockEntity(provider)));
            check(server);
            // These menus are opened on the server directly through openMenu, with an empty title.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> CustomPatternEncoderMenu.TYPE.create(id, inventory),
                    Component.empty()));
            check(server);
            // The buffer writer sends ReturnMode.PLAYER to the client, matching the mode given to
            // the server-side menu.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MatterMassPatternProviderMenu(id, inventory,
                    ReturnMode.PLAYER), Component.empty()), buf -> buf.writeEnum(ReturnMode.PLAYER));
            check(server);
            player.setPos(2, 64, 0);
            // The transmitter is placed on the top face of (2,64,0), so the empty-hand click at
            // (2,65,0) hits the placed block.
            use(server, new ItemStack(PatternTransmitterRegistration.ITEM.get()), new BlockPos(2, 64, 0));
            use(server, ItemStack.EMPTY, new BlockPos(2, 65, 0));
            // Each block is set directly at x 4, z 0, 2 and 4, then clicked with an empty hand,
            // which checks its screen.
            Block[] blocks = {ChexsonsaeutilsContent.EXTREME_ASSEMBLER.get(),
                    ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE.get(), ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get()};
            for (int i = 0; i < blocks.length; i++) {
                player.level().setBlock(new BlockPos(4, 64, 2 * i), blocks[i].defaultBlockState(), 3);
                use(server, ItemStack.EMPTY, new BlockPos(4, 64, 2 * i));
            }
            var network = new TestNetwork(player.level());
            Item[] parts = {ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER.get(),
                    ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE.get()};
            // After the loop, part holds the last one placed, the player simulation plane, which
            // the cast below relies on.
            IPart part = null;
            for (int i = 0; i < parts.length; i++) {
                part = TestWorld.placeOnBus(server, network, parts[i], new BlockPos(6, 64, 2 * i));
                use(server, ItemStack.EMPTY, new BlockPos(6, 64, 2 * i));
            }
            ((PlayerSimulationPart) part).getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.DIAMOND), 1));
            server.tick();
            ((PlayerSimulationMenu) server.client().player.containerMenu).openSetAmount(0);
            check(server);
        });
    }

    @Test
    void theTerminalsAndTheCraftingDialogs() {
        TestGame.withServer(server -> {
            TestWorld.openStickAmountDialog(server);
            check(server);
            // press uses the first child whose message reads "Next"; orElseThrow fails the test if
            // there is none.
            press(server, server.client().screen.children().stream()
                    .filter(w -> w.getMessage().getString().equals("Next")));
            // On the screen that opened, the first PlanGraphOpenButton is pressed next.
            press(server, server.client().screen.children().stream().filter(PlanGraphOpenButton.class::isInstance));
            TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), new BlockPos(0, 0, 4));
            check(server);
            TestWorld.placeAndOpen(server, AEParts.CRAFTING_TERMINAL, new BlockPos(0, 0, 8));
            check(server);
            var mass = new ItemStack(MatterMassRegistration.MATTER_MASS_ITEM.get());
            var player = server.operator();
            // The matter mass goes into the selected slot of both the server and the client
            // player. The client gets a copy, so the two do not share one stack instance. useItem
            // on the server then opens the screen that is checked.
            player.getInventory().setItem(player.getInventory().selected, mass);
            server.client().player.getInventory().setItem(player.getInventory().selected, mass.copy());
            player.gameMode.useItem(player, player.level(), mass, InteractionHand.MAIN_HAND);
            check(server);
        });
    }

    /** The operator uses the stack on the top face at {@code pos}; the client shows the screen that opens, if any. */
    private static void use(StandInLauncher.Server server, ItemStack stack, BlockPos pos) {
        var player = server.operator();
        boolean emptyHand = stack.isEmpty();
        // Setting the stack even when it is empty clears whatever an earlier call left in the
        // hand.
        player.getInventory().setItem(player.getInventory().selected, stack);
        player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Only an empty-hand use runs check, so calls that place a block assert nothing.
        if (emptyHand) check(server);
    }

    /** Clicks the first of the widgets, then checks the screen it opens. */
    private static void press(StandInLauncher.Server server, Stream<AbstractWidget> widgets) {
        var widget = widgets.findFirst().orElseThrow();
        // The click lands one pixel inside the widget's top-left corner, with button 0.
        server.client().screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
        check(server);
    }

    /**
     * Once the server and the client ticked, the client's screen image fits the 427 × 240 window, its shown slots and
     * its widgets lie inside the image, but for those beside its left edge (the left toolbar, and the buttons that
     * listeners add there), which lie inside the window.
     */
    private static void check(StandInLauncher.Server server) {
        server.tick();
        server.tick();
        // This fails if no container screen is open on the client after the two ticks.
        var screen = assertInstanceOf(AbstractContainerScreen.class, server.client().screen);
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        String name = screen.getClass().getSimpleName();
        // The image, at guiLeft and guiTop with size xSize × ySize, must lie within 0–427 by
        // 0–240. For example, a 176 × 166 image at 125, 37 ends at 301, 203 and passes.
        assertTrue(inside(left, top, screen.getXSize(), screen.getYSize(), 0, 0, 427, 240), name + " fits the window");
        for (Slot slot : screen.getMenu().slots) {
            // Slot x and y are relative to the image, so each active slot's 16 × 16 box is tested
            // against 0–xSize and 0–ySize. Inactive slots are skipped wherever they sit.
            assertTrue(!slot.isActive() || inside(slot.x, slot.y, 16, 16, 0, 0, screen.getXSize(), screen.getYSize()),
                    name + " slot " + slot.index + " at " + slot.x + ", " + slot.y);
        }
        for (AbstractWidget w : screen.children()) {
            // A widget counts as beside when its right edge is at or left of guiLeft. With left at
            // 125, a 20-wide widget at x 100 ends at 120 and is tested in window coordinates,
            // while one at x 110 ends at 130 and must fit the image.
            boolean beside = w.getX() + w.getWidth() <= left;
            // Widgets that are not beside are shifted by left and top into image coordinates
            // before the test.
            assertTrue(beside ? inside(w.getX(), w.getY(), w.getWidth(), w.getHeight(), 0, 0, 427, 240)
                    : inside(w.getX() - left, w.getY() - top, w.getWidth(), w.getHeight(), 0, 0, screen.getXSize(),
                            screen.getYSize()),
                    name + " widget " + w.getMessage().getString() + " at " + (w.getX() - left) + ", " + (w.getY() - top));
        }
    }

    /** Whether the rectangle at x, y lies in the area at left, top. */
    private static boolean inside(int x, int y, int width, int height, int left, int top, int areaWidth, int areaHeight) {
        // The right and bottom bounds are inclusive, so a rectangle ending exactly at the area's
        // edge passes. For example, x 411 with width 16 reaches 427 and fits the 427-wide window.
        return x >= left && y >= top && x + width <= left + areaWidth && y + height <= top + areaHeight;
    }
}
