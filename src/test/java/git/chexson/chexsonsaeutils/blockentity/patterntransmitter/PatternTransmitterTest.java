/*
 * Tests the pattern transmitter, a block whose back touches a source grid and whose front, in
 * these tests, touches a receiver grid. The receiver sees the source's patterns as RemotePattern
 * entries, and its orders become crafting jobs requested on the source grid. The transmitter lists
 * orders by stage, buffers crafted goods and delivers them to the receiver. The helpers build
 * source networks, each with a 64k crafting storage and some logs; build receiver Sides, each with
 * a Machine and a parallel CPU; and place transmitters. finishSourceJob replays what AE2's
 * crafting CPU does at the end of a job, and await ticks the server until a condition holds,
 * failing after ten seconds. The tests cover one full order, falling back from a short source to
 * another transmitter, the owner-only controls, persistence of orders and goods, and the remote
 * preview screen.
 */
package git.chexson.chexsonsaeutils.blockentity.patterntransmitter;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.PatternTransmitterScreen;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePattern;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteRoutes;
import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

class PatternTransmitterTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);

    /** A machine behind a provider: it takes pushed batches and hands their outputs to its grid on the next tick. */
    static final class Machine implements ICraftingProvider {
        final List<IPatternDetails> patterns;
        final List<GenericStack> made = new ArrayList<>();
        IGrid grid;

        Machine(IPatternDetails... patterns) {
            this.patterns = List.of(patterns);
        }

        @Override
        public List<IPatternDetails> getAvailablePatterns() {
            return patterns;
        }

        @Override
        public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
            // The number of firings is the first input's pushed amount divided by the pattern's
            // first input amount: 4 logs against a 1-log input give 4 firings, so a 4-plank output
            // yields 16 planks.
            long firings = inputs[0].iterator().next().getLongValue() / pattern.getInputs()[0].getPossibleInputs()[0].amount();
            pattern.getOutputs().forEach(output -> made.add(new GenericStack(output.what(), output.amount() * firings)));
            return true;
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        void returnOutputs() {
            // The grid field must be set before this runs (Side.at sets it); the outputs are
            // inserted into the grid's storage and then cleared, so each output is delivered once.
            made.forEach(output -> grid.getStorageService().getInventory().insert(output.what(), output.amount(),
                    Actionable.MODULATE, IActionSource.empty()));
            made.clear();
        }
    }

    /** A network with a machine and a parallel CPU block at {@code pos}, its node joined to the network's grid. */
    record Side(TestNetwork network, Machine machine, AE2ParallelCpuToolBlockEntity cpu) {
        static Side at(StandInLauncher.Server server, BlockPos pos, Machine machine) {
            var level = server.server().overworld();
            // The machine joins as a crafting provider, so its patterns reach the network's
            // crafting service.
            var network = new TestNetwork(level).join(level, ICraftingProvider.class, machine);
            machine.grid = network.grid();
            level.setBlock(pos, ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
            var cpu = (AE2ParallelCpuToolBlockEntity) level.getBlockEntity(pos);
            // Linking the grid's pivot to the CPU block's actionable node puts the parallel CPU on
            // this grid, so jobs can be submitted to it.
            GridHelper.createConnection(network.grid().getPivot(), cpu.getActionableNode());
            return new Side(network, machine, cpu);
        }

        IGrid grid() {
            return network.grid();
        }
    }

    /** The operator places a transmitter against {@code back} on its {@code face}: its back touches that block. */
    static PatternTransmitterBlockEntity place(StandInLauncher.Server server, BlockPos back, Direction face) {
        var player = server.operator();
        var level = server.server().overworld();
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(PatternTransmitterRegistration.ITEM.get()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(back), face, back, false));
        // The block lands on the face side of back, so its back touches that block.
        return assertInstanceOf(PatternTransmitterBlockEntity.class, level.getBlockEntity(back.relative(face)));
    }

    static Machine planks() {
        return new Machine(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)));
    }

    /** Ticks the server, machines handing back what they made, until done. */
    static void await(StandInLauncher.Server server, BooleanSupplier done, Side... sides) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before the first tick, so a condition that already holds costs
        // no tick.
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            server.tick();
            // Outputs are handed back after each tick, so a machine's products reach its grid one
            // tick after the push.
            for (Side side : sides) side.machine().returnOutputs();
            Thread.onSpinWait();
        }
    }

    /** A source network with the planks machine and logs, its AE2 crafting storage at {@code pos}. */
    static TestNetwork source(StandInLauncher.Server server, BlockPos pos, long logs) {
        var level = server.server().overworld();
        // The crafting storage block gives the source grid the AE2 crafting CPU that
        // finishSourceJob later reads the job from.
        level.setBlock(pos, AEBlocks.CRAFTING_STORAGE_64K.block().defaultBlockState(), 3);
        var network = new TestNetwork(level).pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1))).stock(LOG, logs);
        return network.connect(((CraftingBlockEntity) level.getBlockEntity(pos)).getMainNode().getNode());
    }

    /** What AE2's crafting CPU does once it has crafted a job's output: hands it to the requester and ends the job. */
    static ICraftingPlan finishSourceJob(PatternTransmitterBlockEntity transmitter, TestNetwork source) {
        var requester = (ICraftingRequester) transmitter.transmitter();
        // Only the first requested job is taken, so callers await until the requester has at least
        // one.
        var link = requester.getRequestedJobs().iterator().next();
        var cpu = source.grid().getMachines(CraftingBlockEntity.class).iterator().next().getCluster();
        var plan = cpu.getJob();
        // The plan's final output is inserted into the transmitter as crafted items, and only then
        // are the job's state change signalled and the link cancelled.
        requester.insertCraftedItems(link, plan.finalOutput().what(), plan.finalOutput().amount(), Actionable.MODULATE);
        requester.jobStateChange(link);
        link.cancel();
        return plan;
    }

    @Test
    void aReceiverJobOrdersWhatOnlyTheSourceGridCanCraftAndGetsItDelivered() {
        TestGame.withServer(server -> {
            var source = source(server, new BlockPos(0, 64, 0), 2);
            var receiver = Side.at(server, new BlockPos(2, 64, 0), new Machine());
            var transmitter = place(server, new BlockPos(0, 64, 0), Direction.EAST);
            server.tick();
            var service = receiver.grid().getCraftingService();
            // The receiver's crafting service offers planks only through a RemotePattern.
            assertInstanceOf(RemotePattern.class, service.getCraftingFor(PLANKS).iterator().next());
            // The source grid gets no RemotePattern for its own planks, so the pattern does not
            // loop back.
            assertTrue(source.grid().getCraftingService().getCraftingFor(PLANKS).stream().noneMatch(RemotePattern.class::isInstance));

            var session = GraphPlanningEngine.createSession(service, new KeyCounter(), PLANKS,
                    CalculationStrategy.REPORT_MISSING_ITEMS, 0, server.server().overworld(), true,
                    receiver.grid().getStorageService().getInventory(), receiver.grid());
            // The receiver plans 8 planks under an enforced budget; the plan rests on the remote
            // pattern alone, because the receiver's Machine offers no patterns.
            var plan = session.solve(PlanAmount.of(8), GraphPlanningSession.BudgetPolicy.ENFORCED).plan();
            var cpu = (ParallelCraftingCPU) service.getCpus().stream().filter(ParallelCraftingCPU.class::isInstance).findFirst().orElseThrow();
            assertTrue(service.submitJob(plan, null, cpu, true, IActionSource.empty()).successful());
            var requester = (ICraftingRequester) transmitter.transmitter();
            await(server, () -> !requester.getRequestedJobs().isEmpty());
            var sourcePlan = finishSourceJob(transmitter, source);
            assertEquals(new GenericStack(PLANKS, 8), sourcePlan.finalOutput());
            // 8 planks at 4 per log need 8 / 4 = 2 logs, which matches the 2 logs the source
            // holds.
            assertEquals(2, sourcePlan.usedItems().get(LOG), "the source grid planned the planks from its logs");
            await(server, () -> receiver.network().stored(PLANKS).equals(BigInteger.valueOf(8)), receiver);
            // Once the goods are delivered, the transmitter has no order lines left.
            assertEquals(List.of(), transmitter.transmitter().orderLines());
        });
    }

    static void press(StandInLauncher.Server server, String label) {
        var screen = server.client().screen;
        // Only Buttons are matched, by label prefix, because label text may carry more after it,
        // such as the current value.
        var button = screen.children().stream().filter(w -> w instanceof net.minecraft.client.gui.components.Button
                && w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        // The tick lets the server process the action the click sent.
        server.tick();
    }

    @Test
    void aShortSourceHoldsTheKeyBackAndOffersTheBatchToAnotherTransmitterUnderTheOwnersControl() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // The source at x = 0 holds no logs, so it cannot craft planks; the source at x = 4
            // holds 2, enough for 8.
            source(server, new BlockPos(0, 64, 0), 0);
            var receiver = Side.at(server, new BlockPos(2, 64, 0), new Machine());
            var stocked = source(server, new BlockPos(4, 64, 0), 2);
            // short1 is at x = 1 and other at x = 3, both facing the receiver's block at x = 2.
            var short1 = place(server, new BlockPos(0, 64, 0), Direction.EAST);
            var other = place(server, new BlockPos(4, 64, 0), Direction.WEST);
            var player = server.operator();
            // The player stands next to the transmitter, so its screen can be opened from there.
            player.setPos(1, 64, 0);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(short1.getBlockPos()), Direction.UP, short1.getBlockPos(), false));
            server.tick();
            var screen = assertInstanceOf(PatternTransmitterScreen.class, server.client().screen);
            // One press of the "priority +" button raises short1 to priority 10, above other, so
            // the next order is routed to short1.
            press(server, "优先级 ＋");
            assertEquals(10, short1.transmitter().priority());

            assertTrue(RemoteRoutes.enqueue(receiver.grid(), PLANKS, BigInteger.valueOf(8)), "the preferred route took it");
            server.tick();
            // The menu's order text shows the batch of 8 as pending production ("待生产").
            assertTrue(screen.getMenu().orders.contains("待生产") && screen.getMenu().orders.endsWith("× 8"), screen.getMenu().orders);
            await(server, () -> short1.transmitter().orderLines().isEmpty());
            // After the shortage, short1 refuses even a single plank.
            assertFalse(short1.transmitter().accept(PLANKS, BigInteger.ONE), "held back after the shortage");
            // The same batch of 8 is moved to the other transmitter instead of being lost.
            assertTrue(other.transmitter().orderLines().getFirst().endsWith("× 8"), "the batch moved to the other transmitter");
            var requester = (ICraftingRequester) other.transmitter();
            await(server, () -> !requester.getRequestedJobs().isEmpty());
            finishSourceJob(other, stocked);
            await(server, () -> receiver.network().stored(PLANKS).equals(BigInteger.valueOf(8)));

            // The buttons are pressed in turn: "重试" (retry) lets short1 accept again, "取消生产"
            // (cancel production) clears its orders, and "暂停" (pause) stops it.
            press(server, "重试");
            assertTrue(short1.transmitter().accept(PLANKS, BigInteger.ONE));
            press(server, "取消生产");
            assertEquals(List.of(), short1.transmitter().orderLines());
            press(server, "暂停");
            assertTrue(short1.transmitter().paused());
            assertEquals("已暂停", screen.getMenu().status);
            assertFalse(short1.transmitter().accept(PLANKS, BigInteger.ONE));

            // A second player with permission level 0 is neither the owner nor an operator.
            var guest = new ServerPlayer(server.server(), level, "Guest", 0);
            guest.setPos(1, 64, 0);
            MenuOpener.open(PatternTransmitterRegistration.MENU.get(), guest, MenuLocators.forBlockEntity(short1));
            var menu = (PatternTransmitterMenu) guest.containerMenu;
            // Each of the guest's actions is sent straight to the menu; none of them is allowed to
            // change the transmitter.
            menu.receiveClientAction("pause", null);
            menu.receiveClientAction("priority", "-50");
            menu.setFilter(0, new ItemStack(Items.OAK_PLANKS));
            menu.broadcastChanges();
            // Pause, the priority of 10 and the empty filter are all unchanged, and the menu
            // reports itself as not editable for the guest.
            assertTrue(short1.transmitter().paused() && short1.transmitter().priority() == 10 && !menu.editable);
            assertNull(short1.transmitter().filter().getKey(0), "only the owner or an operator may change it");
        });
    }

    @Test
    void pendingOrdersAndBufferedGoodsSurviveASaveAndReload() {
        var world = TestGame.newWorld();
        // The transmitter placed against (0, 64, 0) on its east face lands at this position.
        var pos = new BlockPos(1, 64, 0);
        TestGame.withServer(world, server -> {
            var source = source(server, new BlockPos(0, 64, 0), 2);
            // A bare cable bus at x = 2 forms the receiver grid, which has no storage, so
            // delivered planks have nowhere to go.
            server.server().overworld().setBlock(new BlockPos(2, 64, 0), AEBlocks.CABLE_BUS.block().defaultBlockState(), 3);
            var transmitter = place(server, new BlockPos(0, 64, 0), Direction.EAST);
            server.tick();
            var receiver = transmitter.transmitter().receiverGrid();
            assertTrue(RemoteRoutes.enqueue(receiver, PLANKS, BigInteger.valueOf(8)));
            var requester = (ICraftingRequester) transmitter.transmitter();
            await(server, () -> !requester.getRequestedJobs().isEmpty());
            // The 8 finished planks reach the transmitter but cannot be stored on the receiver, so
            // they stay buffered.
            finishSourceJob(transmitter, source);
            assertTrue(RemoteRoutes.enqueue(receiver, PLANKS, BigInteger.valueOf(4)));
            // Pausing keeps the second order of 4 pending production across the reload.
            transmitter.transmitter().pause(true);
            server.tick();
        });
        TestGame.withServer(world, server -> {
            var transmitter = (PatternTransmitterBlockEntity) server.server().overworld().getBlockEntity(pos);
            // After reloading, both stages come back in this order: pending production ("待生产") of
            // 4, then pending delivery ("待交付") of 8.
            assertEquals(List.of("待生产 item.minecraft.oak_planks × 4", "待交付 item.minecraft.oak_planks × 8"),
                    transmitter.transmitter().orderLines());
            // A drive placed beside the cable bus gives the receiver grid storage; the single log
            // only sets the drive up.
            TestWorld.drive(server, new BlockPos(3, 64, 0), LOG, BigInteger.ONE);
            server.tick();
            var stock = new KeyCounter();
            transmitter.transmitter().receiverGrid().getStorageService().getInventory().getAvailableStacks(stock);
            // One tick after storage appears, the 8 buffered planks are delivered.
            assertEquals(8, stock.get(PLANKS), "the buffered planks reach the storage the receiver grid gained");
        });
    }

    private static List<String> shown(StandInLauncher.Server server) {
        // The current screen is rendered into a fresh GuiGraphics, and every text line it drew is
        // returned.
        var graphics = new net.minecraft.client.gui.GuiGraphics();
        server.client().screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    @Test
    void theRemotePreviewTellsWhichSourceCanSupplyEachRemoteKeyAndWhatItLacks() {
        TestGame.withServer(server -> {
            // The source holds 1 log, but 8 planks need 2, so the preview reports a shortage
            // ("缺料").
            source(server, new BlockPos(0, 64, 0), 1);
            TestWorld.drive(server, new BlockPos(2, 63, 0), LOG, BigInteger.ONE);
            var terminal = TestWorld.placeAndOpen(server, AEParts.CRAFTING_TERMINAL, new BlockPos(2, 63, 0));
            place(server, new BlockPos(0, 64, 0), Direction.EAST);
            server.tick();
            var player = server.operator();
            MenuOpener.open(CraftConfirmMenu.TYPE, player, MenuLocators.forPart(terminal));
            var confirm = (CraftConfirmMenu) player.containerMenu;
            confirm.planJob(PLANKS, 8, CalculationStrategy.REPORT_MISSING_ITEMS);
            // The remote plan is computed asynchronously, so the test waits until the confirm menu
            // has one.
            await(server, () -> confirm.remotePlan() != null);
            server.tick();
            press(server, "远程预览");
            await(server, () -> shown(server).stream().anyMatch(line -> line.startsWith("缺料")));
            var text = shown(server);
            // The preview lists the planks line and a paging line of "1 / 1".
            assertTrue(text.contains("item.minecraft.oak_planks × 8") && text.contains("1 / 1 · 两栏可滚动"), text.toString());
            // With the "仅问题" (problems only) filter on, the planks line stays, because it has a
            // shortage.
            press(server, "仅问题");
            await(server, () -> shown(server).contains("item.minecraft.oak_planks × 8"));
            var screen = server.client().screen;
            var search = (net.minecraft.client.gui.components.EditBox) screen.children().stream()
                    .filter(net.minecraft.client.gui.components.EditBox.class::isInstance).findFirst().orElseThrow();
            // A search matching no source hides the planks line once the search button is pressed.
            search.setValue("no such source");
            press(server, "搜索");
            await(server, () -> !shown(server).contains("item.minecraft.oak_planks × 8"));
        });
    }
}
