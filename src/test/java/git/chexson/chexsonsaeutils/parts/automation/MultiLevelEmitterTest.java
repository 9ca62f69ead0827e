/*
 * Drives a multi-level emitter part through a test server from the player's side. The operator
 * right-clicks the part to open its screen, puts diamond and iron into two config slots and types
 * a threshold for each. The test then changes the network's stock and checks the redstone signal
 * at the block above after each tick: the signal is on only while both keys meet their thresholds,
 * and again once one key is cleared. setThreshold holds the click, focus, type and Enter steps
 * each threshold needs, ending with a tick so the server has the value before the part is read.
 */
package git.chexson.chexsonsaeutils.parts.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.menu.SlotSemantics;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.client.gui.implementations.MultiLevelEmitterRuntimeScreen;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The multi-level emitter on a cable bus, giving its signal to the block above. */
class MultiLevelEmitterTest {
    /**
     * The loop below puts DIAMOND in config slot 0 and IRON in slot 1, and the asserts compare the
     * part's keys against these.
     */
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);

    @Test
    void thePlayerSetsTwoKeysAndTheirThresholdsOnTheScreenAndTheSignalFollowsTheNetworksAmountsAcrossBoth() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level);
            var part = assertInstanceOf(MultiLevelEmitterRuntimePart.class,
                    TestWorld.placeOnBus(server, network, ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER.get(), BlockPos.ZERO));
            var player = server.operator();
            // An empty main hand used on the top face of the bus opens the part's menu; the tick
            // after it lets the screen reach the client before it is read.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(BlockPos.ZERO), Direction.UP, BlockPos.ZERO, false));
            server.tick();
            var screen = assertInstanceOf(MultiLevelEmitterRuntimeScreen.class, server.client().screen);
            var config = screen.getMenu().getSlots(SlotSemantics.CONFIG);
            var inventorySlot = TestWorld.inventorySlot(screen);
            // Each item is picked onto the cursor and clicked into its config slot, then dropped
            // back into an inventory slot, so the cursor is empty again before setThreshold clicks
            // the slot.
            for (int slot = 0; slot < 2; slot++) {
                TestWorld.pickUp(server, screen, new ItemStack(slot == 0 ? Items.DIAMOND : Items.IRON_INGOT));
                TestWorld.clickAt(server, screen, config.get(slot));
                TestWorld.clickAt(server, screen, inventorySlot);
            }
            setThreshold(server, screen, config.get(0), "10");
            setThreshold(server, screen, config.get(1), "5");
            assertEquals(DIAMOND, part.getConfig().getKey(0), "selecting a slot keeps its item");
            assertEquals(IRON, part.getConfig().getKey(1));
            assertEquals(10, part.getThreshold(0));
            assertEquals(5, part.getThreshold(1));
            var above = BlockPos.ZERO.relative(Direction.UP);

            // Ten diamonds equal their threshold of 10, yet the signal stays off while there is no
            // iron, so every configured key must be met.
            network.stock(DIAMOND, 10);
            server.tick();
            assertFalse(level.hasNeighborSignal(above), "the iron is still short");
            // With 5 iron the iron threshold of 5 is met as well, and the signal turns on.
            network.stock(IRON, 5);
            server.tick();
            assertTrue(level.hasNeighborSignal(above));
            // Taking one iron out leaves 4, below its threshold of 5, so the signal drops.
            network.grid().getStorageService().getInventory().extract(IRON, 1, Actionable.MODULATE, IActionSource.empty());
            server.tick();
            assertFalse(level.hasNeighborSignal(above));

            // Button 1 is the right button; adding 8 to the slot's corner aims at the middle of a
            // 16-pixel slot.
            screen.mouseClicked(screen.getGuiLeft() + config.get(1).x + 8, screen.getGuiTop() + config.get(1).y + 8, 1);
            server.tick();
            assertNull(part.getConfig().getKey(1), "a right click with an empty cursor clears the key");
            // The first tick carries the click to the server. After this second tick only the
            // diamond condition is left, and 10 diamonds meet it.
            server.tick();
            assertTrue(level.hasNeighborSignal(above), "only the diamonds' threshold is left");
        });
    }

    /** With nothing on the cursor, the player clicks the slot to select it, types the threshold and presses Enter. */
    private static void setThreshold(StandInLauncher.Server server, MultiLevelEmitterRuntimeScreen screen, Slot slot, String threshold) {
        // The click selects the slot, because the cursor is empty; screen.tick() runs before the
        // field is searched for.
        TestWorld.clickAt(server, screen, slot);
        screen.tick();
        // The first EditBox among the screen's children is taken as the threshold field;
        // orElseThrow fails the test if the screen has none.
        var field = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // Clicking at the field's corner focuses it, so the keys below reach it.
        screen.mouseClicked(field.getX(), field.getY(), 0);
        while (!field.getValue().isEmpty()) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        // Characters go in one at a time through charTyped, as typing on a keyboard does.
        threshold.chars().forEach(c -> screen.charTyped((char) c, 0));
        // Enter submits the value; the tick that follows carries it to the server.
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        server.tick();
    }
}
