/*
 * Runs the parallel crafting CPU block end to end on a test grid. rig() joins a Machine provider
 * to the grid and places the CPU block. Rig.plan runs the graph planner, Rig.submit hands the plan
 * to the crafting service on an idle parallel CPU, and Rig.run ticks until the cluster is back to
 * one CPU. Machine keeps what it makes until returnOutputs is called, so each test decides when
 * outputs arrive. Tests follow the order stock, plan, submit, tick, then read the job's amounts
 * through Rig.job().
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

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
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.client.gui.implementations.ParallelCraftingCPUScreen;
import git.chexson.chexsonsaeutils.crafting.CraftingContinuationMode;
import git.chexson.chexsonsaeutils.crafting.SourceCpuResolver;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingContinuationSubmitter;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelExecutingCraftingJob;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursiveCraftingPlan;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningLevelRouter;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.crafting.submit.CraftingContinuationSubmitBridge;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

class ParallelCpuTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);
    /**
     * Next x coordinate for place(). It is shared by every rig in both test classes and never
     * reset, so each CPU block gets its own position.
     */
    private static int nextPos;

    /** A machine behind a pattern provider: it takes pushed batches and hands their outputs back when told. */
    static class Machine implements ICraftingProvider {
        /**
         * Fixed at construction through List.of and returned as the provider's only patterns.
         */
        final List<IPatternDetails> patterns;
        /**
         * Outputs produced by pushes but not yet handed to the grid.
         */
        final List<GenericStack> made = new ArrayList<>();

        Machine(IPatternDetails... patterns) {
            this.patterns = List.of(patterns);
        }

        @Override
        public List<IPatternDetails> getAvailablePatterns() {
            return patterns;
        }

        @Override
        public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
            // Firings are the amount of the first key in the first input counter divided by the
            // pattern's first input amount. For example, 4 planks pushed to the stick pattern,
            // which takes 2 planks, gives 2 firings and 8 sticks. Patterns with more inputs are
            // counted by their first one.
            make(pattern, inputs[0].iterator().next().getLongValue() / pattern.getInputs()[0].getPossibleInputs()[0].amount());
            return true;
        }

        void make(IPatternDetails pattern, long firings) {
            // Each output amount is multiplied by the firings as a long.
            pattern.getOutputs().forEach(output -> made.add(new GenericStack(output.what(), output.amount() * firings)));
        }

        @Override
        public boolean isBusy() {
            // Never busy, so the CPU may push on every tick.
            return false;
        }

        void returnOutputs(IGrid grid) {
            // MODULATE really inserts into storage. Clearing afterwards keeps the same outputs
            // from being returned twice.
            made.forEach(output -> grid.getStorageService().getInventory().insert(output.what(), output.amount(),
                    Actionable.MODULATE, IActionSource.empty()));
            made.clear();
        }
    }

    record Rig(StandInLauncher.Server server, TestNetwork network, Machine machine, AE2ParallelCpuToolBlockEntity cpu) {
        IGrid grid() {
            return network.grid();
        }

        /**
         * The first parallel CPU that is not busy; throws if there is none.
         */
        ParallelCraftingCPU idleCpu() {
            return (ParallelCraftingCPU) grid().getCraftingService().getCpus().stream()
                    .filter(cpu -> cpu instanceof ParallelCraftingCPU && !cpu.isBusy()).findFirst().orElseThrow();
        }

        /**
         * The cluster holds one CPU while idle and run() waits for it to return to that size. The
         * running job's CPU is read at index 1, which assumes a single job.
         */
        ParallelCraftingCPU job() {
            return cpu.getCluster().cpus().get(1);
        }

        ICraftingPlan plan(AEKey target, PlanAmount amount) {
            var session = GraphPlanningEngine.createSession(grid().getCraftingService(),
                    grid().getStorageService().getCachedInventory(), target, CalculationStrategy.REPORT_MISSING_ITEMS, 0,
                    server.server().overworld(), true, grid().getStorageService().getInventory(), grid());
            // Planning under an enforced budget must be handled; otherwise the decline reason
            // becomes the failure message.
            var result = session.solve(amount, GraphPlanningSession.BudgetPolicy.ENFORCED);
            assertTrue(result.handled(), String.valueOf(result.declineReason()));
            return result.plan();
        }

        ICraftingSubmitResult submit(ICraftingPlan plan) {
            // Always targets an idle parallel CPU; callers check successful() or take the link.
            return grid().getCraftingService().submitJob(plan, null, idleCpu(), true, IActionSource.empty());
        }

        /** Ticks the server, the machine handing back what it made, until the CPU has no job left. */
        void run() {
            // At most 40 ticks, so a stuck job cannot hang the test; the assertion below then
            // fails it. Outputs are returned after each tick so the CPU sees them on the next one.
            for (int tick = 0; tick < 40 && cpu.getCluster().cpus().size() > 1; tick++) {
                server.tick();
                machine.returnOutputs(grid());
            }
            assertEquals(1, cpu.getCluster().cpus().size(), "the job ended");
        }
    }

    /** A grid with the machine's provider and the registered block placed and joined to it. */
    static Rig rig(StandInLauncher.Server server, Machine machine) {
        var level = server.server().overworld();
        // Registers the machine as the grid's ICraftingProvider so its patterns can be planned.
        var network = new TestNetwork(level).join(level, ICraftingProvider.class, machine);
        return new Rig(server, network, machine, place(server, network.grid()));
    }

    static AE2ParallelCpuToolBlockEntity place(StandInLauncher.Server server, IGrid grid) {
        var level = server.server().overworld();
        var pos = new BlockPos(nextPos++, 64, 0);
        level.setBlock(pos, ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
        var cpu = assertInstanceOf(AE2ParallelCpuToolBlockEntity.class, level.getBlockEntity(pos));
        // Connecting the grid's pivot to the block's node puts the CPU into the crafting service's
        // CPU list.
        GridHelper.createConnection(grid.getPivot(), cpu.getActionableNode());
        return cpu;
    }

    /**
     * 1 log makes 4 planks, and 2 planks make 4 sticks. So 8 sticks need 2 stick firings, which
     * take the 4 planks of 1 plank firing from 1 log.
     */
    static Machine chain() {
        return new Machine(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)),
                pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)));
    }

    @Test
    void aPlacedCpuMakesGraphPlanningEligible() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            assertTrue(PlanningLevelRouter.shouldUseGraphPlanning(rig.grid()));
        });
    }

    @Test
    void plansRunUntilTheirOutputReachesStorageExactly() {
        TestGame.withServer(server -> {
            var chain = rig(server, chain());
            chain.network().stock(LOG, 1);
            assertTrue(chain.submit(chain.plan(STICK, PlanAmount.of(8))).successful());
            // At submit the single log is moved into the job's stored amounts.
            assertEquals(Map.of(LOG, BigInteger.ONE), chain.job().exactMenuAmounts().stored(), "reserved at submit");
            server.tick();
            var running = chain.job().exactMenuAmounts();
            // After one tick the log has gone to the machine as the planks batch, and the sticks
            // wait on it.
            assertEquals(Map.of(PLANKS, BigInteger.valueOf(4)), running.active(), "the planks batch was pushed");
            assertEquals(Map.of(STICK, BigInteger.valueOf(8)), running.pending());
            assertTrue(running.stored().isEmpty());
            chain.run();
            assertEquals(BigInteger.valueOf(8), chain.network().stored(STICK));
            assertEquals(BigInteger.ZERO, chain.network().stored(LOG));

            // Each firing turns 1 redstone and 1 stone into 2 redstone, a net gain of one
            // redstone. This makes the plan recursive over its own output.
            var ring = rig(server, new Machine(pattern(stack(Items.REDSTONE, 2), stack(Items.REDSTONE, 1), stack(Items.STONE, 1))));
            var redstone = AEItemKey.of(Items.REDSTONE);
            ring.network().stock(redstone, 1).stock(AEItemKey.of(Items.STONE), 100);
            var ringPlan = assertInstanceOf(RecursiveCraftingPlan.class, ring.plan(redstone, PlanAmount.of(16)));
            assertTrue(ring.submit(ringPlan).successful());
            ring.run();
            // The plan has one pattern, so its single patternTimes value is the number of firings.
            long firings = ringPlan.patternTimes().values().iterator().next();
            // Final redstone is the seed of 1 plus one per firing, and stone drops by one per
            // firing.
            assertEquals(BigInteger.valueOf(1 + firings), ring.network().stored(redstone), "every firing ran, the seed came back");
            assertEquals(BigInteger.valueOf(100 - firings), ring.network().stored(AEItemKey.of(Items.STONE)));

            var wide = rig(server, new Machine(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1))));
            // 2^64 logs at 4 planks each give exactly 2^66 planks, both beyond the long range.
            wide.network().stock(LOG, BigInteger.TWO.pow(64));
            assertTrue(wide.submit(wide.plan(PLANKS, PlanAmount.of(BigInteger.TWO.pow(66)))).successful());
            wide.run();
            assertEquals(BigInteger.TWO.pow(66), wide.network().stored(PLANKS));
            assertEquals(BigInteger.ZERO, wide.network().stored(LOG));
        });
    }

    @Test
    void aJobShortOfMaterialsStartsOnlyInContinuationModeAndGoesOnWhenTheyArrive() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            var plan = rig.plan(STICK, PlanAmount.of(8));
            // No log is stocked, so the plan can only be a simulation with missing items.
            assertTrue(plan.simulation());
            var service = rig.grid().getCraftingService();
            // A null CPU lets the service choose. A plan short of materials is refused unless
            // continuation mode CONTINUE_WITH_MISSING is set around the call.
            assertFalse(service.submitJob(plan, null, null, true, IActionSource.empty()).successful());
            assertTrue(CraftingContinuationSubmitBridge.withContinuationMode(CraftingContinuationMode.CONTINUE_WITH_MISSING,
                    () -> service.submitJob(plan, null, null, true, IActionSource.empty())).successful());
            server.tick();
            // With no log in the job there is no planks batch to push.
            assertTrue(rig.job().exactMenuAmounts().active().isEmpty(), "nothing to push yet");
            rig.network().stock(LOG, 1);
            rig.run();
            assertEquals(BigInteger.valueOf(8), rig.network().stored(STICK));
        });
    }

    @Test
    void theServiceFindsARunningJobByItsCraftingIdAndSubmitsContinuationJobs() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            rig.network().stock(LOG, 1);
            var link = (ParallelExecutingCraftingJob.Link) rig.submit(rig.plan(STICK, PlanAmount.of(8))).link();
            server.tick();
            var resolver = (SourceCpuResolver) rig.grid().getCraftingService();
            var handle = resolver.chexsonsaeutils$findSourceCpu(link.getCraftingID());
            // The planks batch is in flight, so the job awaits 4 planks.
            assertEquals(4, handle.getRequestedAmount(PLANKS));
            // Offered 6 planks, the job takes only the 4 it awaits.
            assertEquals(4, handle.insert(PLANKS, 6, Actionable.MODULATE, IActionSource.empty()), "only what it awaits");
            // The job already has the planks through the handle, so the machine's copy is dropped
            // to avoid delivering them twice.
            rig.machine().made.clear();
            rig.run();
            assertEquals(BigInteger.valueOf(8), rig.network().stored(STICK));
            // Once the job has ended, its crafting id no longer resolves to a CPU.
            assertNull(resolver.chexsonsaeutils$findSourceCpu(link.getCraftingID()));

            // The log was used up, so this plan is a simulation; the partial continuation submit
            // accepts it anyway.
            var missing = rig.plan(STICK, PlanAmount.of(8));
            assertTrue(missing.simulation());
            var submitter = (ParallelCraftingContinuationSubmitter) rig.grid().getCraftingService();
            assertTrue(submitter.submitParallelContinuationPartialJob(missing, null, rig.idleCpu(), true,
                    IActionSource.empty()).successful());
        });
    }

    @Test
    void cancellingReturnsWhatTheJobHoldsToStorage() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            rig.network().stock(LOG, 1);
            var link = rig.submit(rig.plan(STICK, PlanAmount.of(8))).link();
            server.tick();
            // Returning the machine's planks leaves 4 planks held by the job; cancelling sends
            // them to storage.
            rig.machine().returnOutputs(rig.grid());
            link.cancel();
            assertTrue(link.isCanceled());
            assertEquals(BigInteger.valueOf(4), rig.network().stored(PLANKS));
            // The job's CPU leaves the cluster one tick after cancelling.
            server.tick();
            assertEquals(1, rig.cpu().getCluster().cpus().size());
        });
    }

    @Test
    void theCpuMenuOpenedOnTheClientShowsTheSelectedCpusExactAmountsAndCyclesThroughTheCpus() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            rig.network().stock(LOG, 1);
            rig.submit(rig.plan(STICK, PlanAmount.of(8)));
            var player = server.operator();
            var pos = rig.cpu().getBlockPos();
            // An empty-hand right-click on the block opens the menu; the next tick brings the
            // screen to the client.
            assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, server.server().overworld(), ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            server.tick();
            var screen = assertInstanceOf(ParallelCraftingCPUScreen.class, server.client().screen);
            assertEquals(List.of("Job CPU #" + rig.job().serial(), "item.minecraft.oak_planks: stored 0, crafting 4, scheduled 0",
                    "item.minecraft.stick: stored 0, crafting 0, scheduled 8"), shown(screen), "the log went into the planks batch");

            // ">" moves to the idle CPU and, pressed again, wraps back to the job's CPU, so the
            // cluster has exactly two CPUs.
            press(screen, ">", server);
            assertEquals(List.of("Idle CPU"), shown(screen));
            press(screen, ">", server);
            assertEquals("Job CPU #" + rig.job().serial(), shown(screen).getFirst());
        });
    }

    private static List<String> shown(Screen screen) {
        var graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    private static void press(Screen screen, String label, StandInLauncher.Server server) {
        var button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        // Left-click (button 0) one pixel inside the button's corner, then tick so the server
        // handles the change.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
        server.tick();
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void withNeoEcoAeTheShownCpusExactAmountsReachItsClientAtMostEveryTenTicks() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            rig.network().stock(LOG, 1);
            rig.submit(rig.plan(STICK, PlanAmount.of(8)));
            assertTrue(MenuOpener.open(ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_CPU_MENU.get(), server.operator(),
                    MenuLocators.forBlockEntity(rig.cpu())));
            server.tick();
            var client = assertInstanceOf(NeoEcoParallelCraftingCPUMenu.class, server.client().player.containerMenu);
            assertEquals(BigInteger.valueOf(4), client.neoecoae$getExactActive(PLANKS), "the planks batch was pushed");
            rig.machine().returnOutputs(rig.grid());
            // Nine more ticks after the first keep the elapsed count under ten, so the client
            // still shows the first update.
            for (int tick = 1; tick < 10; tick++) server.tick();
            // On the server the planks have arrived and the 8-stick batch is now active.
            assertEquals(Map.of(STICK, BigInteger.valueOf(8)), rig.job().exactMenuAmounts().active());
            assertEquals(BigInteger.valueOf(4), client.neoecoae$getExactActive(PLANKS), "not sent again within ten ticks");
            // The tenth tick sends the new amounts: planks are gone and sticks show 8.
            server.tick();
            assertNull(client.neoecoae$getExactActive(PLANKS));
            assertEquals(BigInteger.valueOf(8), client.neoecoae$getExactActive(STICK));
            assertEquals(Map.of(STICK, BigInteger.valueOf(8)), client.exactAmounts().active(), "the CPU screen's amounts too");
        });
    }

    @Test
    void aRunningJobSurvivesSavingAndLoadingIntoANewBlockEntity() {
        TestGame.withServer(server -> {
            var rig = rig(server, chain());
            rig.network().stock(LOG, 1);
            rig.submit(rig.plan(STICK, PlanAmount.of(8)));
            server.tick();
            var before = rig.job().exactMenuAmounts();
            var tag = new CompoundTag();
            // Captures the job mid-run, with the planks batch pushed.
            rig.cpu().saveAdditional(tag, RegistryAccess.BUILT_IN);

            int serial = rig.job().serial();
            // Removing the block drops the old block entity; the new one is placed at the next
            // free x and loaded from the saved tag.
            server.server().overworld().setBlock(rig.cpu().getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
            var reloaded = new Rig(server, rig.network(), rig.machine(), place(server, rig.grid()));
            reloaded.cpu().loadAdditional(tag, RegistryAccess.BUILT_IN);
            assertEquals(serial, reloaded.job().serial());
            assertEquals(before.stored(), reloaded.job().exactMenuAmounts().stored());
            assertEquals(before.active(), reloaded.job().exactMenuAmounts().active());
            // The planks made before saving are still held by the machine, and the reloaded job
            // must receive them to go on.
            reloaded.machine().returnOutputs(reloaded.grid());
            reloaded.run();
            assertEquals(BigInteger.valueOf(8), rig.network().stored(STICK));
        });
    }

    /** A host that declares how many firings it takes from one firing's inputs. */
    static final class DeclaredMachine extends Machine implements DeclaredBatchHost {
        DeclaredMachine(IPatternDetails pattern) {
            super(pattern);
        }

        @Override
        public boolean supportsDeclaredBatch(IPatternDetails pattern) {
            return true;
        }

        @Override
        public BigInteger pushDeclaredBatch(IPatternDetails pattern, KeyCounter[] inputs, BigInteger firings) {
            // longValueExact throws ArithmeticException if the firings exceed the long range.
            make(pattern, firings.longValueExact());
            return firings;
        }
    }

    @Test
    void aDeclaredHostIsPaidTheInputsItIsOwedFromTheJobsStock() {
        TestGame.withServer(server -> {
            var rig = rig(server, new DeclaredMachine(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1))));
            // 3 logs make 12 planks in 3 firings.
            rig.network().stock(LOG, 3);
            rig.submit(rig.plan(PLANKS, PlanAmount.of(12)));
            server.tick();
            var amounts = rig.job().exactMenuAmounts();
            // All three logs leave the job on the first tick, so nothing stays stored and the
            // whole 12 planks are active.
            assertTrue(amounts.stored().isEmpty(), "one firing as prototype, two paid as the obligation");
            assertEquals(Map.of(PLANKS, BigInteger.valueOf(12)), amounts.active());
            rig.run();
            assertEquals(BigInteger.valueOf(12), rig.network().stored(PLANKS));
        });
    }
}
