/*
 * Drives the extreme assembler block entity in a live server world: it is placed, given crafting
 * patterns, and checked for how it crafts, saves and hands patterns out. A pushPattern puts
 * outputs and remainders into a backlog that the block saves under "virtualPendingOutputs";
 * backlog() reads that saved form, and server ticks move it into the network's cell, read through
 * TestNetwork.stored. The tests cover a parallel CPU job end to end, NeoECOAE batches beyond a
 * long, saving and drops across two server runs, the item handler capability, and the matrix
 * screen's search and clicks.
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.GridHelper;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.client.gui.implementations.ExtremeAssemblerScreen;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.crafting.persistence.ExtremeAssemblerPatternHostSavedData;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactBatchPreparation;
import git.chexson.chexsonsaeutils.menu.implementations.ExtremeAssemblerMenu;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

class ExtremeAssemblerTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey WATER = AEItemKey.of(Items.WATER_BUCKET);
    private static final AEItemKey BUCKET = AEItemKey.of(Items.BUCKET);
    /**
     * Static across tests, so each place() call uses a new x at y 70, e.g. (0,70,0) then (1,70,0),
     * and assemblers in one world never share a position.
     */
    private static int nextPos;

    /** Crafts four planks from a log, leaving the water bucket's empty bucket behind. */
    static ItemStack planksPattern() {
        // One firing takes a water bucket and a log and yields 4 planks plus one empty bucket as a
        // remainder; the tests count with these numbers.
        return AEItems.CRAFTING_PATTERN.encode(new ItemStack[] {new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.OAK_LOG)},
                new ItemStack(Items.OAK_PLANKS, 4));
    }

    static ItemStack sticksPattern() {
        // Two planks make 4 sticks. Used both as a pattern the assembler does not hold and as a
        // second pattern for slots.
        return AEItems.CRAFTING_PATTERN.encode(new ItemStack[] {new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)},
                new ItemStack(Items.STICK, 4));
    }

    /** The registered block placed, and joined to the network when one is given. */
    static ExtremeAssemblerBlockEntity place(StandInLauncher.Server server, TestNetwork network) {
        var level = server.server().overworld();
        var pos = new BlockPos(nextPos++, 70, 0);
        // Flag 3 updates neighbours and sends the change to clients, as a normal placement does.
        level.setBlock(pos, ChexsonsaeutilsContent.EXTREME_ASSEMBLER.get().defaultBlockState(), 3);
        // assertInstanceOf fails if no assembler block entity was created, and returns it already
        // cast.
        var assembler = assertInstanceOf(ExtremeAssemblerBlockEntity.class, level.getBlockEntity(pos));
        // A null network leaves the assembler unconnected for tests that need no grid.
        if (network != null) network.connect(assembler.getActionableNode());
        return assembler;
    }

    /** The assembler's backlog of outputs and remainders, exactly, as it saves it. */
    static Map<AEKey, Long> backlog(ExtremeAssemblerBlockEntity assembler) {
        Map<AEKey, Long> backlog = new HashMap<>();
        // Reads the saved tag rather than a getter, so it checks exactly what would be persisted;
        // a key appearing twice keeps its last amount.
        for (Tag entry : assembler.saveWithoutMetadata(RegistryAccess.BUILT_IN).getList("virtualPendingOutputs", Tag.TAG_COMPOUND)) {
            GenericStack stack = GenericStack.readTag(RegistryAccess.BUILT_IN, (CompoundTag) entry);
            backlog.put(stack.what(), stack.amount());
        }
        return backlog;
    }

    @Test
    void aJobOnTheGridsParallelCpuIsCraftedByTheAssemblerAndItsOutputsReachTheWaitingCpu() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // Two logs and two water buckets are enough for exactly two firings, i.e. 8 planks.
            var network = new TestNetwork(level).stock(LOG, 2).stock(WATER, 2);
            var assembler = place(server, network);
            // With no other change, the slot count follows the config value.
            assertEquals(ChexsonsaeutilsCompatibilityConfig.EXTREME_ASSEMBLER_TOTAL_PATTERN_SLOTS.get(), assembler.getTotalPatternSlots());
            // Slot 7 is arbitrary; the next assertion shows that a pattern in any slot reaches the
            // grid's crafting service.
            assembler.setPatternAt(7, planksPattern());
            var service = network.grid().getCraftingService();
            assertEquals(List.of(PatternDetailsHelper.decodePattern(planksPattern(), level)), List.copyOf(service.getCraftingFor(PLANKS)));

            // The parallel CPU tool sits at x = −1, outside the row of x values that place() uses.
            level.setBlock(new BlockPos(-1, 70, 5), ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
            var cpuHost = (AE2ParallelCpuToolBlockEntity) level.getBlockEntity(new BlockPos(-1, 70, 5));
            // Joined at the grid's pivot so that its CPUs become part of this grid's crafting
            // service.
            GridHelper.createConnection(network.grid().getPivot(), cpuHost.getActionableNode());
            var session = GraphPlanningEngine.createSession(service, network.grid().getStorageService().getCachedInventory(), PLANKS,
                    CalculationStrategy.REPORT_MISSING_ITEMS, 0, level, true, network.grid().getStorageService().getInventory(),
                    network.grid());
            // Planning 8 planks needs two firings of the one pattern, within the stock of two logs
            // and two waters.
            var plan = session.solve(PlanAmount.of(8), GraphPlanningSession.BudgetPolicy.ENFORCED).plan();
            var cpu = service.getCpus().stream().filter(ParallelCraftingCPU.class::isInstance).findFirst().orElseThrow();
            assertTrue(service.submitJob(plan, null, cpu, true, IActionSource.empty()).successful());
            // Ticks at most 10 times, stopping early once the cluster is back to one CPU, which
            // the next assertion treats as the job having ended.
            for (int tick = 0; tick < 10 && cpuHost.getCluster().cpus().size() > 1; tick++) server.tick();

            assertEquals(1, cpuHost.getCluster().cpus().size(), "the job ended");
            // Worked numbers: two firings give 2 × 4 = 8 planks and two buckets, and use up both
            // logs and both water buckets, so their sum is zero.
            assertEquals(BigInteger.valueOf(8), network.stored(PLANKS));
            assertEquals(BigInteger.TWO, network.stored(BUCKET), "the remainders went to storage");
            assertEquals(BigInteger.ZERO, network.stored(LOG).add(network.stored(WATER)));
            // Nothing stays in the backlog once the outputs have reached the network.
            assertTrue(backlog(assembler).isEmpty());
        });
    }

    @Test
    void aPushIsAcceptedAtOnceIntoTheExactBacklogWhichTicksDeliverOnlyWhileTheAssemblerIsEnabled() {
        TestGame.withServer(server -> {
            var network = new TestNetwork(server.server().overworld());
            var assembler = place(server, network);
            assembler.setPatternAt(0, planksPattern());
            IPatternDetails pattern = assembler.getAvailablePatterns().getFirst();
            KeyCounter water = new KeyCounter();
            water.add(WATER, 3);
            KeyCounter logs = new KeyCounter();
            logs.add(LOG, 3);

            // Three waters and three logs allow three firings, all accepted at once: 12 planks and
            // 3 buckets wait in the backlog before any tick.
            assertTrue(assembler.pushPattern(pattern, new KeyCounter[] {water, logs}));
            assertEquals(Map.of(PLANKS, 12L, BUCKET, 3L), backlog(assembler));
            // The sticks pattern is not in any slot, so the push is refused.
            assertFalse(assembler.pushPattern(PatternDetailsHelper.decodePattern(sticksPattern(), server.server().overworld()),
                    new KeyCounter[] {logs}), "a pattern it does not hold");
            // An empty log counter gives no whole set of inputs, so the push is refused; the
            // backlog below still shows 12 and 3, so nothing was added.
            assertFalse(assembler.pushPattern(pattern, new KeyCounter[] {water, new KeyCounter()}), "no whole firing");

            // The config value is shared by the whole run; the finally block turns it back on so
            // that a failure here does not leave later tests with a disabled assembler.
            ChexsonsaeutilsCompatibilityConfig.EXTREME_ASSEMBLER_ENABLED.set(false);
            try {
                server.tick();
                assertEquals(Map.of(PLANKS, 12L, BUCKET, 3L), backlog(assembler), "a disabled assembler keeps its backlog");
            } finally {
                ChexsonsaeutilsCompatibilityConfig.EXTREME_ASSEMBLER_ENABLED.set(true);
            }
            // A single tick after re-enabling delivers the whole backlog to the cell.
            server.tick();
            assertTrue(backlog(assembler).isEmpty());
            assertEquals(BigInteger.valueOf(12), network.stored(PLANKS));
            assertEquals(BigInteger.valueOf(3), network.stored(BUCKET));
        });
    }

    /** NeoECOAE's fast path offers whole batches of the patterns the assembler holds; the outputs go beyond a long. */
    @Test
    @org.junit.jupiter.api.Tag(TestGame.MODS_TAG)
    void neoEcoAesExactFastPathPutsAWholeBatchIntoTheBacklogWhichReachesTheNetwork() {
        TestGame.withServer(server -> {
            var network = new TestNetwork(server.server().overworld());
            var assembler = place(server, network);
            assembler.setPatternAt(0, planksPattern());
            // 2^62 firings give 4 × 2^62 = 2^64 planks, past Long.MAX_VALUE (2^63 − 1), so only
            // the exact path can carry them.
            var firings = BigInteger.TWO.pow(62);
            var held = batch(assembler.getAvailablePatterns().getFirst());
            // prepare returns a preparation for a pattern the assembler holds and null for one it
            // does not, as checked at the end.
            var preparation = NeoEcoExactBatchPreparation.prepare(assembler, held, firings);
            assertTrue(preparation.push().getAsBoolean());
            server.tick();
            server.tick();
            // shiftLeft(2) multiplies by 4 planks per firing; the buckets equal the number of
            // firings.
            assertEquals(firings.shiftLeft(2), network.stored(PLANKS));
            assertEquals(firings, network.stored(BUCKET));
            var notHeld = batch(PatternDetailsHelper.decodePattern(sticksPattern(), server.server().overworld()));
            assertNull(NeoEcoExactBatchPreparation.prepare(assembler, notHeld, firings), "a pattern it does not hold");
        });
    }

    private static ECOBatchDispatchContext batch(IPatternDetails pattern) {
        // One water and one log in, the pattern's outputs out, one bucket as remainder, and a
        // fresh UUID per call.
        return new ECOBatchDispatchContext(pattern, List.of(new GenericStack(WATER, 1), new GenericStack(LOG, 1)),
                pattern.getOutputs(), List.of(new GenericStack(BUCKET, 1)), UUID.randomUUID());
    }

    @Test
    void patternSlotsSurviveReopeningTheWorldAndDropWhenTheBlockIsBroken() {
        // The same world folder serves two server runs, so the second run loads what the first
        // saved on stopping.
        var world = TestGame.newWorld();
        // A one-element array lets the first lambda hand the position to the second.
        BlockPos[] pos = new BlockPos[1];
        TestGame.withServer(world, server -> {
            var assembler = place(server, null);
            assembler.setPatternAt(5, planksPattern());
            pos[0] = assembler.getBlockPos();
        });
        TestGame.withServer(world, server -> {
            var level = server.server().overworld();
            var assembler = assertInstanceOf(ExtremeAssemblerBlockEntity.class, level.getBlockEntity(pos[0]));
            assertTrue(ItemStack.matches(planksPattern(), assembler.getPatternAt(5)));
            // After reloading, the single stored pattern has been decoded again.
            assertEquals(1, assembler.getDecodedPatternCount());

            assertTrue(server.operator().gameMode.destroyBlock(pos[0]));
            // Every entity is cast to ItemEntity, so any other entity in the level would fail
            // here.
            var drops = level.entities().stream().map(entity -> ((ItemEntity) entity).getItem()).toList();
            // Exactly two drops: the stored pattern and the assembler's own item.
            assertEquals(2, drops.size());
            assertTrue(drops.stream().anyMatch(drop -> ItemStack.matches(planksPattern(), drop)));
            assertTrue(drops.stream().anyMatch(drop -> drop.is(ChexsonsaeutilsContent.EXTREME_ASSEMBLER_ITEM.get())));
            // The saved slot data for this position is emptied on breaking, so a new assembler
            // here does not pick up the old patterns.
            assertTrue(ExtremeAssemblerPatternHostSavedData.get(level).snapshotSlots(pos[0]).isEmpty());
        });
    }

    @Test
    void automationInsertsAndExtractsPatternsThroughTheItemHandlerCapabilityAndOtherItemsAreRefused() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level);
            var assembler = place(server, network);
            var handler = level.getCapability(Capabilities.ItemHandler.BLOCK, assembler.getBlockPos(), Direction.UP);
            // The in-world grid node host exposes the same node that the network was connected to.
            assertSame(assembler.getActionableNode(), level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                    assembler.getBlockPos(), null).getGridNode(Direction.UP));

            var paper = new ItemStack(Items.PAPER, 3);
            // A refused stack comes back as the very same object, not a copy, and isItemValid
            // agrees.
            assertSame(paper, handler.insertItem(0, paper, false));
            assertFalse(handler.isItemValid(0, paper));
            assertTrue(handler.insertItem(0, planksPattern(), false).isEmpty());
            // A slot holds one pattern: the second pattern for slot 0 comes back whole, with a
            // count of 1.
            assertEquals(1, handler.insertItem(0, sticksPattern(), false).getCount(), "one pattern a slot");
            assertTrue(handler.insertItem(1, sticksPattern(), false).isEmpty());
            // Slots 0 and 1 now offer planks and sticks, so two craftables.
            assertEquals(2, network.grid().getCraftingService().getCraftables(key -> true).size());

            assertTrue(ItemStack.matches(planksPattern(), handler.extractItem(0, 1, false)));
            assertTrue(handler.getStackInSlot(0).isEmpty());
            // Taking the pattern out of slot 0 removes planks from the grid's craftables.
            assertFalse(network.grid().getCraftingService().getCraftables(key -> true).contains(PLANKS));
        });
    }

    @Test
    void theMatrixMenuShowsTheVisibleRowsSearchesByInputOrOutputAndMovesPatternsOnClicks() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var assembler = place(server, null);
            assembler.setPatternAt(0, planksPattern());
            var player = server.operator();
            var pos = assembler.getBlockPos();
            assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            // Two ticks let the menu open on the client and sync before the screen is read.
            server.tick();
            server.tick();
            var screen = assertInstanceOf(ExtremeAssemblerScreen.class, server.client().screen);
            var view = screen.getMenu().matrixView();
            screen.tick();
            // The sticks pattern ends up carried on the cursor.
            TestWorld.pickUp(server, screen, sticksPattern());
            // This click position is slot 10's cell, as the assertion below confirms.
            screen.mouseClicked(screen.getGuiLeft() + 27, screen.getGuiTop() + 50, 0);
            server.tick();
            server.tick();
            assertTrue(ItemStack.matches(sticksPattern(), assembler.getPatternAt(10)), "the pattern goes into the cell clicked");
            // Two patterns now: planks in slot 0 and sticks in slot 10.
            assertEquals("Patterns: 2 / " + assembler.getTotalPatternSlots(), screen.getTextContent("pattern_count").getString());
            assertTrue(view.displayStackAt(0).is(Items.OAK_PLANKS), "a pattern shows what it makes");
            // The view holds the real pattern stack only for slots the client asked for, which are
            // the visible ones.
            assertTrue(ItemStack.matches(planksPattern(), view.realStackAt(0)), "the visible slots' patterns were asked for");

            "planks".chars().forEach(c -> screen.charTyped((char) c, 0));
            server.tick();
            // Typing "planks" matches slot 0, which outputs planks, and slot 10, whose pattern
            // uses planks as input.
            assertMatches(view, 0, 10);
            int left = screen.getGuiLeft();
            int top = screen.getGuiTop();
            // The first click narrows the matches to slot 10, the input match; the second narrows
            // them to slot 0, the output match.
            screen.mouseClicked(left + 165, top + 22, 0);
            server.tick();
            assertMatches(view, 10);
            screen.mouseClicked(left + 165, top + 22, 0);
            server.tick();
            assertMatches(view, 0);

            // Button 1 is a right click.
            screen.mouseClicked(left + 90, top + 20, 1);
            server.tick();
            assertFalse(view.filterActive(), "a right click on the search field clears it");
            // Sends a search through the menu's link directly, without typing; "stick" matches
            // slot 10 only.
            screen.getMenu().matrixLink().requestSearch("stick");
            server.tick();
            assertMatches(view, 10);
            screen.getMenu().matrixLink().requestSearch("");
            server.tick();
            assertFalse(view.filterActive(), "the server's search matches by any name and an empty one clears");
            // A click on slot 0 with an empty cursor takes its pattern onto the cursor.
            screen.mouseClicked(left + 9, top + 32, 0);
            server.tick();
            assertTrue(assembler.getPatternAt(0).isEmpty());
            assertTrue(ItemStack.matches(planksPattern(), player.containerMenu.getCarried()));
            // A click on empty slot 1 with a carried pattern places it there and empties the
            // cursor.
            screen.mouseClicked(left + 27, top + 32, 0);
            server.tick();
            assertTrue(ItemStack.matches(planksPattern(), assembler.getPatternAt(1)));
            assertTrue(player.containerMenu.getCarried().isEmpty());
            assertTrue(view.displayStackAt(1).is(Items.OAK_PLANKS));
            // Two sticks patterns are carried onto the occupied slot 1; no swap happens, and the
            // menu stays open.
            TestWorld.pickUp(server, screen, sticksPattern().copyWithCount(2));
            screen.mouseClicked(left + 27, top + 32, 0);
            server.tick();
            assertTrue(ItemStack.matches(planksPattern(), assembler.getPatternAt(1)), "a cell that takes one of two patterns keeps its own");
            assertEquals(2, player.containerMenu.getCarried().getCount(), "and both carried patterns stay on the cursor");
            assertInstanceOf(ExtremeAssemblerMenu.class, player.containerMenu);
        });
    }

    /**
     * The count must equal the number of listed slots and each listed slot must match, so with
     * distinct slots no unlisted slot can also match.
     */
    private static void assertMatches(PatternMatrixClientView view, int... slots) {
        assertEquals(slots.length, view.matchCount());
        for (int slot : slots) assertTrue(view.isMatched(slot), "slot " + slot + " matches");
    }
}
