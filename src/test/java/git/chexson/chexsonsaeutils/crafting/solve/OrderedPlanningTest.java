/*
 * Checks `OrderedPlanningCalculation`: the configured algorithm order decides whether the graph or
 * the native planner answers, and each plan records which one did. The `calculate` helper writes
 * the order into the global `PlanningAlgorithmOrderService` before every run, because that state
 * outlives a single test. A network without a parallel CPU provider makes the graph ineligible. A
 * final test checks how `PartialPlanMissingSummary` rewrites summary entries for simulated plans.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingPlan;
import appeng.menu.me.crafting.CraftingPlanSummary;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;
import git.chexson.chexsonsaeutils.crafting.ParallelCpuProvider;

import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class OrderedPlanningTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /**
     * Uses the same log-to-planks-to-sticks recipes with one log stocked, which is enough for
     * eight sticks. A parallel CPU provider that always answers true is joined to the network, and
     * the graph planner needs one to be eligible.
     */
    private static TestNetwork network() {
        return new TestNetwork(TestGame.level())
                .pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)))
                .pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)))
                .stock(LOG, 1)
                .join(TestGame.level(), ParallelCpuProvider.class, () -> true);
    }

    /**
     * The update passes the service's current revision and must report success. The request is
     * always eight sticks with REPORT_MISSING_ITEMS.
     */
    private static ICraftingPlan calculate(TestNetwork network, List<String> order) {
        var service = PlanningAlgorithmOrderService.global();
        assertTrue(service.update(order, service.revision()).updated());
        return new OrderedPlanningCalculation(TestGame.level(), network.grid(), IActionSource::empty,
                new GenericStack(STICK, 8), CalculationStrategy.REPORT_MISSING_ITEMS).run();
    }

    @Test
    void theConfiguredOrderDecidesWhichPlannerAnswersAndThePlanCarriesItsProvenance() {
        TestGame.withServer(server -> {
            // With GRAPH listed first, the graph planner answers without a simulation, and the
            // provenance names the graph solver.
            var graph = calculate(network(), List.of("GRAPH", "NATIVE"));
            assertFalse(graph.simulation());
            assertEquals(PlanningProvenance.GRAPH, PlanningProvenance.peek(graph).solver());

            // With NATIVE first, the answer is AE2's own `CraftingPlan`, and it uses the single
            // stocked log.
            var nativePlan = calculate(network(), List.of("NATIVE", "GRAPH"));
            assertInstanceOf(CraftingPlan.class, nativePlan);
            assertFalse(nativePlan.simulation());
            assertEquals(1, nativePlan.usedItems().get(LOG));
            assertEquals(PlanningProvenance.NATIVE, PlanningProvenance.peek(nativePlan).solver());
        });
    }

    @Test
    void withoutAParallelCpuTheGraphIsNotEligibleAndNativeAnswers() {
        TestGame.withServer(server -> {
            // No parallel CPU provider and no stock. The graph is skipped despite coming first,
            // and the native planner reports four planks missing: two stick crafts at two planks
            // each.
            var plain = new TestNetwork(TestGame.level())
                    .pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)));
            var plan = calculate(plain, List.of("GRAPH", "NATIVE"));
            assertTrue(plan.simulation());
            assertEquals(4, plan.missingItems().get(AEItemKey.of(Items.OAK_PLANKS)));
            assertEquals(PlanningProvenance.NATIVE, PlanningProvenance.peek(plan).solver());
        });
    }

    @Test
    void aSimulationSummaryRevealsShortagesTheEntriesHid() {
        var plank = AEItemKey.of(Items.OAK_PLANKS);
        // The entry shows ten planks as stored and none as missing. The plan's simulation declares
        // four planks missing.
        var summary = new CraftingPlanSummary(10, true, List.of(new CraftingPlanSummaryEntry(plank, 0, 10, 0)));
        var plan = new CraftingPlan(new GenericStack(STICK, 4), 10, true, false, new appeng.api.stacks.KeyCounter(),
                new appeng.api.stacks.KeyCounter(), new appeng.api.stacks.KeyCounter(), java.util.Map.of());
        plan.missingItems().add(plank, 4);

        // Moves the declared shortage into the entry: four planks become missing, and the stored
        // amount falls from 10 to 6.
        var revealed = PartialPlanMissingSummary.revealDeclaredMissing(summary, plan);
        assertNotNull(revealed);
        var entry = revealed.getEntries().getFirst();
        assertEquals(4, entry.getMissingAmount());
        assertEquals(6, entry.getStoredAmount());
        // The same counters without the simulation flag must leave the summary equal to the
        // original.
        var complete = new CraftingPlan(plan.finalOutput(), 10, false, false, plan.usedItems(), plan.emittedItems(),
                plan.missingItems(), plan.patternTimes());
        assertEquals(summary, PartialPlanMissingSummary.revealDeclaredMissing(summary, complete), "only simulations are patched");
    }
}
