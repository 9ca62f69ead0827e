/*
 * Runs the NeoECOAE integration against a live game, plus one plain check of the exact-batch
 * contract. The tests cover four paths. Exact amounts above the long range, stored in its cells,
 * must reach the BigInt terminal, the plain crafting terminal's client cache and the planner's
 * supply snapshot. A wide plan submitted to its crafting CPU must keep its exact size. The
 * parallel CPU must split a firing count larger than a long into batches for its pattern bus. The
 * tests tagged with MODS_TAG build blocks inside TestGame.withServer, tick the server and then
 * read the client-side menus, so the ticks placed after opening a menu are what let the synced
 * data arrive.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEParts;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.menu.me.items.CraftingTermMenu;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.blocks.entity.crafting.ECOCraftingPatternBusBlockEntity;
import cn.dancingsnow.neoecoae.blocks.entity.storage.ECODriveBlockEntity;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountClientCache;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.impl.storage.ECOCreativeCell;
import cn.dancingsnow.neoecoae.impl.storage.ECOStorageCell;
import cn.dancingsnow.neoecoae.registry.NEBlocks;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.crafting.contract.WideRootCraftingCpu;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** NeoECOAE's storage, CPUs, pattern bus and terminals with this mod's integration. */
class NeoEcoAeTest {
    /**
     * 2^70 is well above Long.MAX_VALUE (2^63 - 1), so any path that clamps to a long yields a
     * different value and fails the equality checks below.
     */
    private static final BigInteger BEYOND_LONG = BigInteger.TWO.pow(70);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /**
     * Searches the client menu's synced view for the key; orElseThrow fails the test when the key
     * never arrived, rather than handing a null to the assertions.
     */
    private static TerminalEntry entry(BigIntCraftingTerminalMenu menu, AEItemKey key) {
        return menu.view().entries().stream().filter(e -> e.key().equals(key)).findFirst().orElseThrow();
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void exactAmountsOfItsCellsReachTheTerminalAndThePlanner() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // Flag 3 is the usual Minecraft pair of neighbour update plus send-to-clients, so the
            // drive exists as a block entity on both sides.
            level.setBlock(BlockPos.ZERO, NEBlocks.ECO_DRIVE.defaultBlockState(), 3);
            var drive = (ECODriveBlockEntity) level.getBlockEntity(BlockPos.ZERO);
            var cell = new ECOStorageCell();
            // insertBigInteger with MODULATE stores the whole 2^70 in one call, which a long-based
            // insert could not express.
            cell.insertBigInteger(STONE, BEYOND_LONG, Actionable.MODULATE, IActionSource.empty());
            drive.addCell(cell);
            // The creative cell lists LOG, which the terminal and the planner must both report as
            // unbounded instead of as a number.
            drive.addCell(new ECOCreativeCell(Set.of(LOG)));
            // The parallel CPU tool sits next to the drive so its node joins the same grid; the
            // assertion below expects it to add no unverified amount to the stone entry.
            level.setBlock(BlockPos.ZERO.relative(Direction.EAST), ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
            TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO);
            // Two ticks let the terminal session sample the grid and push its frame to the client
            // menu.
            server.tick();
            server.tick();
            var menu = (BigIntCraftingTerminalMenu) server.client().player.containerMenu;
            assertEquals(BEYOND_LONG, entry(menu, STONE).amount().value());
            assertNull(entry(menu, STONE).unverified(), "the parallel CPU's returns storage keeps nothing");
            assertTrue(entry(menu, LOG).amount().unbounded());

            // The grid is reached through the drive's node, which is on the same network as the
            // terminal opened above.
            var grid = drive.getMainNode().getGrid();
            // Captures the planner's view of supply from both the cached and the live inventory;
            // the next assertion expects the exact 2^70 back even though Long.MAX_VALUE is passed
            // as the second argument.
            var supply = PlanningSupplyTruth.capture(grid, grid.getStorageService().getCachedInventory(),
                    grid.getStorageService().getInventory());
            assertEquals(PlanAmount.of(BEYOND_LONG), supply.supplyOf(STONE, Long.MAX_VALUE));
            assertEquals(Set.of(LOG), supply.unboundedSupplies());
        });
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void aWideJobGoesToItsCpuAsABigOrderOfTheExactAmount() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // The first stack of a pattern is its output: 2 planks make 4 sticks, and 2^70 planks
            // in stock allow 2^69 firings, which is 2^71 sticks.
            var network = new TestNetwork(level).pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)))
                    .stock(PLANKS, BEYOND_LONG);
            // The CPU is created directly rather than placed as blocks; connecting its node is
            // enough for the crafting service to list it, as the next assertion checks.
            var cpu = new ECOCraftingCPU(level, new BlockPos(0, 80, 0), Long.MAX_VALUE);
            var grid = network.connect(cpu.getNode().getNode()).grid();
            assertTrue(grid.getCraftingService().getCpus().contains(cpu));
            var session = GraphPlanningEngine.createSession(grid.getCraftingService(), grid.getStorageService().getCachedInventory(),
                    STICK, CalculationStrategy.REPORT_MISSING_ITEMS, 0, level, true, grid.getStorageService().getInventory(), grid);
            // Asks for 2^71 sticks, exactly what the stocked planks allow, so the plan is complete
            // rather than a simulation with missing items.
            ICraftingPlan plan = session.solve(PlanAmount.of(BEYOND_LONG.shiftLeft(1)), GraphPlanningSession.BudgetPolicy.ENFORCED).plan();

            // The CPU is cast to this mod's WideRootCraftingCpu contract, and the BigInteger plan
            // goes in whole; the job must then report 2^71 as its amount and flag itself as an
            // exact order instead of holding a long-clamped count.
            assertTrue(((WideRootCraftingCpu) cpu).submitWideJob(grid, plan, IActionSource.empty()).successful());
            var job = cpu.getLogic().getJob();
            assertEquals(STICK, job.getOutput());
            assertEquals(BEYOND_LONG.shiftLeft(1), job.getAmount());
            assertTrue(job.isExactOrder());
        });
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void theParallelCpuAsksItsPatternBusForAFastPathBatchOfAllTheFiringsAndPushesIt() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var pos = new BlockPos(0, 90, 0);
            // Collects the craftCount of each batch the bus prepares, in call order.
            List<Long> prepared = new ArrayList<>();
            // The anonymous subclass only wraps the real prepareBatch and records its result, so
            // the bus behaves as the real one would.
            var bus = new ECOCraftingPatternBusBlockEntity(NEBlocks.ECO_CRAFTING_PATTERN_BUS.getBlockEntityType(), pos,
                    NEBlocks.ECO_CRAFTING_PATTERN_BUS.defaultBlockState()) {
                @Override
                public PreparedBatch prepareBatch(IPatternDetails pattern, KeyCounter[] perCraftInputs, KeyCounter perCraftOutputs,
                        KeyCounter perCraftRemainders, ListCraftingInventory inventory, long requested, IEnergyService energyService,
                        Level level, UUID craftingJobId) {
                    var batch = super.prepareBatch(pattern, perCraftInputs, perCraftOutputs, perCraftRemainders, inventory, requested,
                            energyService, level, craftingJobId);
                    prepared.add(batch.craftCount());
                    return batch;
                }
            };
            // setBlockEntity installs this instance itself, so the level holds the recording
            // override rather than a fresh bus.
            level.setBlockEntity(bus);
            // 1 log makes 4 planks.
            bus.addPattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)));
            // 2^61 logs are exactly enough for 2^63 planks at 4 per firing.
            var drive = TestWorld.drive(server, pos.relative(Direction.WEST), LOG, BigInteger.TWO.pow(61));
            level.setBlock(pos.relative(Direction.NORTH), ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
            // 2^63 planks is one more than Long.MAX_VALUE, so the order needs 2^61 firings.
            TestWorld.startWideCraft(server, drive.getBlockPos(), PLANKS, BigInteger.TWO.pow(63));
            server.tick();
            // A batch's outputs must fit a long: Long.MAX_VALUE / 4 = 2^61 - 1 firings give 2^63 -
            // 4 planks, and the single remaining firing of the 2^61 makes the second batch.
            assertEquals(List.of(Long.MAX_VALUE / 4, 1L), prepared, "as many firings as the outputs of a long batch allow, then the rest");
            // The drive's cell is read as InfinityCellInventory for exact amounts: all 2^63 planks
            // must have arrived and every log been used.
            var cell = (InfinityCellInventory) drive.getOriginalCellInventory(0);
            assertEquals(BigInteger.TWO.pow(63), cell.exactAmount(PLANKS));
            assertEquals(BigInteger.ZERO, cell.exactAmount(LOG));
        });
    }

    /** A host that takes exact batches, recording what it was pushed. */
    private record ExactHost(long capacity, List<BigInteger> pushed) implements NeoEcoExactBatchHost {
        /**
         * Returns the capacity fixed at construction; a capacity of 0 makes prepare return null,
         * as the test checks.
         */
        @Override
        public long chexsonsaeutils$getNeoEcoBatchCapacity(IPatternDetails pattern) {
            return capacity;
        }

        /**
         * A long push is widened to BigInteger so both push paths record into the same list.
         */
        @Override
        public boolean chexsonsaeutils$pushNeoEcoBatch(IPatternDetails pattern, List<GenericStack> inputs,
                List<GenericStack> outputs, List<GenericStack> containerItems, UUID craftingJobId, long batchSize) {
            return pushed.add(BigInteger.valueOf(batchSize));
        }

        /**
         * The exact push records the size unchanged; the boolean returned is the result of
         * List.add, which is true for the ArrayList these tests pass.
         */
        @Override
        public boolean chexsonsaeutils$pushNeoEcoExactBatch(IPatternDetails pattern, List<GenericStack> inputs,
                List<GenericStack> outputs, List<GenericStack> containerItems, UUID craftingJobId, BigInteger batchSize) {
            return pushed.add(batchSize);
        }
    }

    @Test
    void anExactBatchIsPreparedOnlyForExactHostsWithCapacityAndPushesTheWholeRequest() {
        // This test uses no world; it calls the preparation directly against a host.
        TestGame.game();
        // The context carries the pattern, the inputs for one firing (1 log), its outputs (4
        // planks), no container items and a fresh job id.
        var context = new ECOBatchDispatchContext(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)),
                List.of(stack(Items.OAK_LOG, 1)), List.of(stack(Items.OAK_PLANKS, 4)), List.of(), UUID.randomUUID());
        // A capacity of 1 is enough: the assertions expect the preparation to cover the whole
        // request of 2^70, not only the capacity.
        var host = new ExactHost(1, new ArrayList<>());
        var preparation = NeoEcoExactBatchPreparation.prepare(host, context, BEYOND_LONG);
        assertEquals(BEYOND_LONG, preparation.amount());
        assertTrue(host.pushed().isEmpty(), "nothing is pushed before NeoECOAE runs the batch");
        // push is deferred as a BooleanSupplier; calling it is what hands the full 2^70 to the
        // exact push method.
        assertTrue(preparation.push().getAsBoolean());
        assertEquals(List.of(BEYOND_LONG), host.pushed());

        // A zero request, a host with zero capacity, and a host that only implements
        // NeoEcoBatchHost (long batches, even with capacity 64) each get null instead of a
        // preparation.
        assertNull(NeoEcoExactBatchPreparation.prepare(host, context, BigInteger.ZERO));
        assertNull(NeoEcoExactBatchPreparation.prepare(new ExactHost(0, new ArrayList<>()), context, BigInteger.TEN));
        NeoEcoBatchHost longOnly = new NeoEcoBatchHost() {
            @Override
            public long chexsonsaeutils$getNeoEcoBatchCapacity(IPatternDetails pattern) {
                return 64;
            }

            @Override
            public boolean chexsonsaeutils$pushNeoEcoBatch(IPatternDetails pattern, List<GenericStack> inputs,
                    List<GenericStack> outputs, List<GenericStack> containerItems, UUID craftingJobId, long batchSize) {
                return true;
            }
        };
        assertNull(NeoEcoExactBatchPreparation.prepare(longOnly, context, BigInteger.TEN));
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void aPlainTerminalShowsTheExactAmountsInNeoEcoAesCache() {
        TestGame.withServer(server -> {
            TestWorld.drive(server, BlockPos.ZERO, STONE, BEYOND_LONG);
            // A stock AE2 crafting terminal, not this mod's BigInt terminal, so the exact value
            // can only come through NeoECOAE's client cache.
            TestWorld.placeAndOpen(server, AEParts.CRAFTING_TERMINAL, BlockPos.ZERO);
            var menu = assertInstanceOf(CraftingTermMenu.class, server.client().player.containerMenu);
            // Three ticks give the sample time to be taken, sent and cached on the client.
            server.tick();
            server.tick();
            server.tick();
            // The cache is keyed by the menu's containerId; it must hold the exact 2^70 and must
            // not mark stone as infinite.
            assertEquals(BEYOND_LONG, ExactAmountClientCache.get(menu.containerId, STONE).value());
            assertFalse(ExactAmountClientCache.get(menu.containerId, STONE).infinite());
        });
    }
}
