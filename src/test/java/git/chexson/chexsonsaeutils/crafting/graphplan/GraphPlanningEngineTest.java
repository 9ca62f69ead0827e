/*
 * Exercises the graph planning engine end to end on small test networks and checks the plans it
 * returns. The static `plan` helper builds a session over a network's crafting service, cached
 * inventory and live inventory, then solves under the enforced budget. The static `chain` helper
 * builds a two-step recipe chain from logs to planks to sticks. `PlanRulesTest` imports `plan` and
 * calls `chain`, so changing either signature or recipe changes those tests too. Each test stocks
 * its own network, so no state is shared between tests.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.PlanningAttemptResult;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursiveCraftingPlan;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountCraftingPlan;

import java.math.BigInteger;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class GraphPlanningEngineTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /**
     * Creates a fresh session for every call, so each test starts from the network's current
     * stock. The cached inventory and the live inventory are passed separately, along with the
     * level and the grid. The request is then solved under `BudgetPolicy.ENFORCED`, which puts
     * each plan here through the same budget rule.
     */
    static PlanningAttemptResult plan(TestNetwork network, AEItemKey target, CalculationStrategy strategy, PlanAmount amount) {
        var grid = network.grid();
        GraphPlanningSession session = GraphPlanningEngine.createSession(grid.getCraftingService(),
                grid.getStorageService().getCachedInventory(), target, strategy, 0, TestGame.level(), true,
                grid.getStorageService().getInventory(), grid);
        return session.solve(amount, GraphPlanningSession.BudgetPolicy.ENFORCED);
    }

    /**
     * Sets up two patterns: one log gives four planks, and two planks give four sticks. A single
     * log is therefore worth exactly eight sticks, and several tests rely on that number.
     */
    static TestNetwork chain() {
        return new TestNetwork(TestGame.level())
                .pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)))
                .pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)));
    }

    @Test
    void aChainPlansEveryStepFromStock() {
        // Eight sticks need two stick crafts, which use four planks. Four planks need one plank
        // craft, which uses one log. The sorted pattern times are therefore [1, 2], and exactly
        // the one stocked log is used.
        var result = plan(chain().stock(LOG, 1), STICK, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(8));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        ICraftingPlan plan = result.plan();
        assertFalse(plan.simulation());
        assertEquals(1, plan.usedItems().get(LOG));
        assertEquals(8, plan.finalOutput().amount());
        assertEquals(java.util.List.of(1L, 2L), plan.patternTimes().values().stream().sorted().toList());
    }

    @Test
    void aRequestBeyondLongCarriesItsExactAmounts() {
        // 2^66 planks at four per log need exactly 2^64 logs, which is the stock. Both amounts are
        // beyond `long`, so the plan must be the wide-amount kind and must keep the exact final
        // output.
        var request = BigInteger.TWO.pow(66);
        var network = new TestNetwork(TestGame.level())
                .pattern(pattern(stack(Items.OAK_PLANKS, 4), stack(Items.OAK_LOG, 1)))
                .stock(LOG, BigInteger.TWO.pow(64));
        var result = plan(network, PLANKS, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(request));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        var wide = assertInstanceOf(WideAmountCraftingPlan.class, result.plan());
        assertFalse(wide.simulation());
        assertEquals(PlanAmount.of(request), wide.chexsonsaeutils$exactFinalOutput());
    }

    @Test
    void aRingThatFeedsItselfIsPlannedRecursively() {
        var seed = AEItemKey.of(Items.REDSTONE);
        // One redstone plus one stone gives two redstone, so each craft returns the redstone it
        // took plus one more. With a single seed and 100 stone, a plan for 16 is expected to exist
        // without missing items, and it has to be the recursive plan type.
        var network = new TestNetwork(TestGame.level())
                .pattern(pattern(stack(Items.REDSTONE, 2), stack(Items.REDSTONE, 1), stack(Items.STONE, 1)))
                .stock(seed, 1)
                .stock(AEItemKey.of(Items.STONE), 100);
        var result = plan(network, seed, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(16));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        var recursive = assertInstanceOf(RecursiveCraftingPlan.class, result.plan());
        assertFalse(recursive.simulation(), recursive.missingItems().toString());
    }

    @Test
    void tooLittleStockReportsTheMissingOrPlansTheLargestCraftableAmount() {
        // Sixteen sticks need four stick crafts, eight planks, two plank crafts and two logs. With
        // one log stocked, REPORT_MISSING_ITEMS gives a simulation with one log missing, while
        // CRAFT_LESS plans the eight sticks that one log can make.
        var missing = plan(chain().stock(LOG, 1), STICK, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(16));
        assertTrue(missing.handled(), String.valueOf(missing.declineReason()));
        assertTrue(missing.plan().simulation());
        assertEquals(1, missing.plan().missingItems().get(LOG));

        var less = plan(chain().stock(LOG, 1), STICK, CalculationStrategy.CRAFT_LESS, PlanAmount.of(16));
        assertTrue(less.handled(), String.valueOf(less.declineReason()));
        assertFalse(less.plan().simulation());
        assertEquals(8, less.plan().finalOutput().amount());
    }
}
