package git.chexson.chexsonsaeutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.client.gui.me.common.RepoSlot;
import appeng.core.definitions.AEBlocks;
import appeng.menu.me.crafting.CraftAmountMenu;

import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideCraftAmountScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.lwjgl.glfw.GLFW;

/** What a player does in the world in tests: blocks with stock, parts placed and used. */
public final class TestWorld {
    private TestWorld() {}

    /** A drive at {@code pos} with an infinity cell holding {@code amount} of {@code key}. */
    public static DriveBlockEntity drive(StandInLauncher.Server server, BlockPos pos, AEKey key, BigInteger amount) {
        var level = server.server().overworld();
        level.setBlock(pos, AEBlocks.DRIVE.block().defaultBlockState(), 3);
        var drive = (DriveBlockEntity) level.getBlockEntity(pos);
        drive.setCell(0, new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get()));
        ((InfinityCellInventory) drive.getOriginalCellInventory(0))
                .insertExact(key, amount, Actionable.MODULATE, IActionSource.empty());
        return drive;
    }

    /** A bare cable bus at {@code bus}, joined to the network; the operator uses the part item on its top face. */
    public static IPart placeOnBus(StandInLauncher.Server server, TestNetwork network, Item partItem, BlockPos bus) {
        var player = server.operator();
        var level = server.server().overworld();
        level.setBlock(bus, AEBlocks.CABLE_BUS.block().defaultBlockState(), 3);
        network.connect(((CableBusBlockEntity) level.getBlockEntity(bus)).getMainNode().getNode());
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(partItem));
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(bus), Direction.UP, bus, false)));
        return ((IPartHost) level.getBlockEntity(bus)).getPart(Direction.UP);
    }

    /** The operator places the part item on top of {@code below} and right-clicks the placed part. */
    public static IPart placeAndOpen(StandInLauncher.Server server, Item partItem, BlockPos below) {
        var player = server.operator();
        var level = server.server().overworld();
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(partItem));
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false)));
        var bus = below.relative(Direction.UP);
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, ItemStack.EMPTY,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(bus), Direction.DOWN, bus, false)));
        server.tick();
        return ((IPartHost) level.getBlockEntity(bus)).getPart(Direction.DOWN);
    }

    /**
     * A BigInt terminal on a grid that crafts sticks from planks from logs and stores one log, with a 64k crafting
     * storage; the operator clicks the stick, which opens the amount dialog.
     */
    public static TestNetwork openStickAmountDialog(StandInLauncher.Server server) {
        var level = server.server().overworld();
        var drive = drive(server, BlockPos.ZERO, AEItemKey.of(Items.STONE), BigInteger.ONE);
        level.setBlock(BlockPos.ZERO.relative(Direction.EAST), AEBlocks.CRAFTING_STORAGE_64K.block().defaultBlockState(), 3);
        var network = new TestNetwork(level)
                .pattern(TestNetwork.pattern(TestNetwork.stack(Items.OAK_PLANKS, 4), TestNetwork.stack(Items.OAK_LOG, 1)))
                .pattern(TestNetwork.pattern(TestNetwork.stack(Items.STICK, 4), TestNetwork.stack(Items.OAK_PLANKS, 2)))
                .stock(AEItemKey.of(Items.OAK_LOG), 1)
                .connect(drive.getMainNode().getNode());
        openAmountDialog(server, BlockPos.ZERO, AEItemKey.of(Items.STICK));
        return network;
    }

    /** The operator places a BigInt terminal on top of {@code below} and clicks the entry of {@code key}. */
    public static void openAmountDialog(StandInLauncher.Server server, BlockPos below, AEKey key) {
        placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), below);
        var terminal = assertInstanceOf(BigIntCraftingTerminalScreen.class, server.client().screen);
        server.tick();
        server.tick();
        var entry = terminal.getMenu().slots.stream().filter(s -> s instanceof RepoSlot repo && repo.getEntry() != null
                && repo.getEntry().getWhat().equals(key)).findFirst().orElseThrow();
        terminal.mouseClicked(terminal.getGuiLeft() + entry.x + 8, terminal.getGuiTop() + entry.y + 8, 0);
        server.tick();
        assertInstanceOf(CraftAmountMenu.class, server.operator().containerMenu);
    }

    /** From the terminal above {@code below}: types an amount beyond int for {@code key}, waits for the plan, presses Start. */
    public static void startWideCraft(StandInLauncher.Server server, BlockPos below, AEKey key, BigInteger amount) {
        openAmountDialog(server, below, key);
        var dialog = assertInstanceOf(WideCraftAmountScreen.class, server.client().screen);
        var field = (EditBox) dialog.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        dialog.mouseClicked(field.getX(), field.getY(), 0);
        while (!field.getValue().isEmpty()) dialog.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        amount.toString().chars().forEach(c -> dialog.charTyped((char) c, 0));
        press(server, "Next");
        var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
        for (long deadline = System.currentTimeMillis() + 10_000; wide.getPlan() == null; server.tick()) {
            assertTrue(System.currentTimeMillis() < deadline, "planned in time");
        }
        server.tick();
        press(server, "Start");
    }

    /**
     * The stack goes into the first slot of the operator's inventory row; the player picks it up by a left click at
     * that slot's place on the screen.
     */
    public static void pickUp(StandInLauncher.Server server, AbstractContainerScreen<?> screen, ItemStack stack) {
        server.operator().getInventory().setItem(9, stack);
        clickAt(server, screen, inventorySlot(screen));
    }

    /** The screen's slot over the first slot of the player's inventory row, where {@link #pickUp} takes stacks from. */
    public static Slot inventorySlot(AbstractContainerScreen<?> screen) {
        return screen.getMenu().slots.stream().filter(s -> s.container instanceof Inventory && s.getContainerSlot() == 9)
                .findFirst().orElseThrow();
    }

    /** A left click at the middle of the slot's place on the screen, which the server then takes. */
    public static void clickAt(StandInLauncher.Server server, AbstractContainerScreen<?> screen, Slot slot) {
        screen.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        server.tick();
    }

    private static void press(StandInLauncher.Server server, String label) {
        var screen = server.client().screen;
        var button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        server.tick();
    }
}
