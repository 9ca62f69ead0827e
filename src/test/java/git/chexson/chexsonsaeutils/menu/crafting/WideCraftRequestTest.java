package git.chexson.chexsonsaeutils.menu.crafting;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEBlocks;
import appeng.helpers.InventoryAction;
import appeng.menu.me.crafting.CraftAmountMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.crafting.ParallelCpuProvider;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;

import java.math.BigInteger;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class WideCraftRequestTest {
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);

    /** A BigInt terminal on a grid that crafts sticks from logs, with a 64k crafting storage; its amount menu open. */
    private static TestNetwork openAmountMenu(StandInLauncher.Server server, long logs) {
        var level = server.server().overworld();
        var drive = TestWorld.drive(server, BlockPos.ZERO, AEItemKey.of(Items.STONE), BigInteger.ONE);
        level.setBlock(BlockPos.ZERO.relative(Direction.EAST), AEBlocks.CRAFTING_STORAGE_64K.block().defaultBlockState(), 3);
        var network = new TestNetwork(level)
                .pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)))
                .pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)))
                .stock(LOG, logs)
                .connect(drive.getMainNode().getNode());
        TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO);
        var terminal = (BigIntCraftingTerminalMenu) server.client().player.containerMenu;
        terminal.requestSnapshot();
        server.tick();
        server.tick();
        int stick = terminal.view().entries().stream().filter(e -> e.key().equals(STICK)).findFirst().orElseThrow().id();
        terminal.interact(stick, InventoryAction.AUTO_CRAFT);
        server.tick();
        assertInstanceOf(CraftAmountMenu.class, server.operator().containerMenu);
        return network;
    }

    private static void request(StandInLauncher.Server server, BigInteger amount) {
        PacketDistributor.sendToServer(new WideCraftRequestPayload(server.client().player.containerMenu.containerId,
                amount, false, false, false));
        server.tick();
    }

    private static void await(StandInLauncher.Server server, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            server.tick();
            Thread.onSpinWait();
        }
        server.tick();
    }

    @Test
    void anAmountThatFitsAnIntGoesToAe2sConfirmAndStartsOnACpu() {
        TestGame.withServer(server -> {
            var network = openAmountMenu(server, 1);
            request(server, BigInteger.valueOf(8));
            var confirm = server.operator().containerMenu;
            assertSame(CraftConfirmMenu.class, confirm.getClass());
            var clientConfirm = (CraftConfirmMenu) server.client().player.containerMenu;
            await(server, () -> clientConfirm.getPlan() != null);
            assertFalse(clientConfirm.getPlan().isSimulation());
            assertEquals(String.valueOf(clientConfirm.getPlan().getUsedBytes()), clientConfirm.chexsonsaeutils$syncedExactBytes());

            clientConfirm.startJob();
            server.tick();
            assertTrue(network.grid().getCraftingService().isRequesting(STICK), "the CPU holds the job");
            assertInstanceOf(BigIntCraftingTerminalMenu.class, server.operator().containerMenu);
        });
    }

    @Test
    void anAmountBeyondIntPlansInTheWideMenuAndReplansWithCraftLess() {
        TestGame.withServer(server -> {
            var network = openAmountMenu(server, 1);
            request(server, BigInteger.valueOf(3_000_000_000L));
            var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
            assertEquals("3000000000", wide.requestedAmount);
            await(server, () -> wide.getPlan() != null);
            assertTrue(wide.getPlan().isSimulation(), "one log is far too few");
            assertTrue(wide.noCPU, "no CPU can hold the plan");

            wide.replan();
            server.tick();
            await(server, () -> wide.getPlan() != null);
            assertFalse(wide.getPlan().isSimulation());
            assertEquals("8", wide.deliveryAmount, "craft-less plans what one log allows");
            assertFalse(wide.noCPU, "the crafting storage can hold it");
            wide.startJob();
            server.tick();
            assertTrue(network.grid().getCraftingService().isRequesting(STICK));
        });
    }

    @Test
    void anAmountBeyondLongNeedsTheGraphPlannerOfAParallelCpu() {
        TestGame.withServer(server -> {
            var network = openAmountMenu(server, 1);
            var beyond = BigInteger.TWO.pow(70);
            request(server, beyond);
            assertInstanceOf(CraftAmountMenu.class, server.operator().containerMenu);
            assertEquals(List.of("Amounts beyond the long range need a parallel crafting CPU on the network."),
                    lastMessages(server, 1));

            network.join(server.server().overworld(), ParallelCpuProvider.class, () -> true);
            request(server, beyond);
            var wide = assertInstanceOf(WideCraftConfirmMenu.class, server.client().player.containerMenu);
            await(server, () -> wide.getPlan() != null);
            assertEquals("graph", wide.chexsonsaeutils$menuProvenanceSolver());
            assertEquals(beyond.toString(), wide.deliveryAmount);
        });
    }

    private static List<String> lastMessages(StandInLauncher.Server server, int count) {
        var messages = server.operator().receivedMessages();
        return messages.subList(messages.size() - count, messages.size()).stream().map(m -> m.getString()).toList();
    }
}
