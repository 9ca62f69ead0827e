/*
 * Tests single planning rules below the full session: empty or multi-candidate inputs, container
 * remainders, depth and fuzzy-class limits, and the material closure gate. Most tests go through
 * `GraphPlanningEngineTest.plan`. The `decline` helper compiles the graph and runs `LinearPlanner`
 * directly so that its decline reason can be read. The closure-gate test builds a
 * `GraphPlanningState` by hand, which lets it check covered and uncovered consumption in
 * isolation.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan;

import static git.chexson.chexsonsaeutils.TestNetwork.input;
import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static git.chexson.chexsonsaeutils.crafting.graphplan.GraphPlanningEngineTest.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphCompiler;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.GraphPlanningState;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.LinearPlanner;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.MaterialClosureGate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class PlanRulesTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /**
     * Produces stone keys that differ only in a custom-data integer `n`. Every value gives a
     * distinct key of the same item. Negative values serve as the first argument of hand-built
     * `TestPattern`s, and non-negative values form chains of same-item keys.
     */
    private static AEItemKey numbered(int n) {
        var stack = new ItemStack(Items.STONE);
        var tag = new CompoundTag();
        tag.putInt("n", n);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return AEItemKey.of(stack);
    }

    /**
     * Skips the session and calls `LinearPlanner.solve` on a freshly compiled graph for the
     * target. It always uses REPORT_MISSING_ITEMS and returns only the decline reason. Callers
     * check for null before reading that reason.
     */
    private static String decline(TestNetwork network, AEKey target, long amount) {
        var grid = network.grid();
        var graph = GraphCompiler.compile(grid.getCraftingService(), grid.getStorageService().getCachedInventory(), target, TestGame.level());
        return LinearPlanner.solve(graph, CalculationStrategy.REPORT_MISSING_ITEMS, amount).declineReason();
    }

    @Test
    void aPatternWithAnEmptyInputIsSkippedAndItsOutputReportedMissing() {
        // `input()` with no arguments gives the pattern's single input no candidates. The pattern
        // is expected to be skipped: no pattern times are recorded, and both requested diamonds
        // are reported missing.
        var empty = new TestNetwork(TestGame.level())
                .pattern(new TestNetwork.TestPattern(numbered(-1), List.of(stack(Items.DIAMOND, 1)), new IPatternDetails.IInput[] {input()}));
        var result = plan(empty, AEItemKey.of(Items.DIAMOND), CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(2));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        assertTrue(result.plan().simulation());
        assertTrue(result.plan().patternTimes().isEmpty());
        assertEquals(2, result.plan().missingItems().get(AEItemKey.of(Items.DIAMOND)));
    }

    @Test
    void theLinearPlannerDeclinesNonPositiveRequestsAndChainsTooDeep() {
        // A zero amount must decline with this exact message, even though the stock could cover a
        // real request.
        var chain = GraphPlanningEngineTest.chain().stock(LOG, 4);
        assertEquals("non-positive request amount", decline(chain, STICK, 0));

        // Builds 80 links where item n+1 is crafted from item n. Only item 0 is stocked, so the
        // target chainItem(80) sits 80 crafts deep, and the planner must decline with a "deeper
        // than" reason.
        var deep = new TestNetwork(TestGame.level()).stock(chainItem(0), 1);
        for (int n = 0; n < 80; n++) {
            deep.pattern(pattern(new GenericStack(chainItem(n + 1), 1), new GenericStack(chainItem(n), 1)));
        }
        String reason = decline(deep, chainItem(80), 1);
        assertTrue(reason != null && reason.contains("deeper than"), reason);
    }

    @Test
    void aFuzzyClassWiderThanTheCompileAllowsDeclines() {
        // Has the same 80-link shape as the depth test, but every key is the same stone item with
        // different data. The expected decline is the fuzzy-combination reason, not the depth
        // reason.
        var wide = new TestNetwork(TestGame.level()).stock(numbered(0), 1);
        for (int n = 0; n < 80; n++) {
            wide.pattern(pattern(new GenericStack(numbered(n + 1), 1), new GenericStack(numbered(n), 1)));
        }
        String reason = decline(wide, numbered(80), 1);
        assertTrue(reason != null && reason.startsWith("fuzzy combination too large"), reason);
    }

    /** Items of their own, so a long chain has no fuzzy classes. */
    private static AEItemKey chainItem(int n) {
        // Registers each id in the built-in item registry only on its first request. Later calls,
        // from this or another test, reuse the item already registered under that id.
        var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("chexsonsaeutils_test", "chain_" + n);
        var registry = net.minecraft.core.registries.BuiltInRegistries.ITEM;
        if (!registry.containsKey(id)) {
            net.minecraft.core.Registry.register(registry, id, new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
        }
        return AEItemKey.of(registry.get(id));
    }

    @Test
    void anInputWithSeveralCandidatesIsServedByTheOneInStock() {
        // The stick pattern's one input accepts either a diamond or an iron ingot. Only iron is
        // stocked, so three sticks take three crafts, use three iron, and report nothing missing.
        var network = new TestNetwork(TestGame.level())
                .pattern(new TestNetwork.TestPattern(numbered(-2), List.of(stack(Items.STICK, 1)),
                        new IPatternDetails.IInput[] {input(stack(Items.DIAMOND, 1), stack(Items.IRON_INGOT, 1))}))
                .stock(AEItemKey.of(Items.IRON_INGOT), 5);
        var result = plan(network, STICK, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(3));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        assertFalse(result.plan().simulation(), result.plan().missingItems().toString());
        assertEquals(3, result.plan().usedItems().get(AEItemKey.of(Items.IRON_INGOT)));
    }

    @Test
    void aContainerInputLeavesItsRemainderForLaterCrafts() {
        var bucket = AEItemKey.of(Items.BUCKET);
        var gold = AEItemKey.of(Items.GOLD_INGOT);
        // The gold pattern's input consumes redstone and names a bucket as the `TestInput`'s
        // second argument. The stick pattern needs one gold and one bucket. No buckets are
        // stocked, so two sticks only plan without missing items if the buckets come from the two
        // gold crafts. This is why the bucket's used amount is checked to be zero.
        var network = new TestNetwork(TestGame.level())
                .pattern(new TestNetwork.TestPattern(numbered(-3), List.of(new GenericStack(gold, 1)),
                        new IPatternDetails.IInput[] {new TestNetwork.TestInput(new GenericStack[] {stack(Items.REDSTONE, 1)}, bucket)}))
                .pattern(pattern(stack(Items.STICK, 1), new GenericStack(gold, 1), new GenericStack(bucket, 1)))
                .stock(AEItemKey.of(Items.REDSTONE), 2);
        var result = plan(network, STICK, CalculationStrategy.REPORT_MISSING_ITEMS, PlanAmount.of(2));

        assertTrue(result.handled(), String.valueOf(result.declineReason()));
        assertFalse(result.plan().simulation(), "the buckets come from the remainders: " + result.plan().missingItems());
        assertEquals(2, result.plan().usedItems().get(AEItemKey.of(Items.REDSTONE)));
        assertEquals(0, result.plan().usedItems().get(bucket));
    }

    @Test
    void theClosureGateDeclinesCraftsWhoseInputsNothingCovers() {
        // Two logs stocked, so two log-to-planks crafts can give the eight planks that are
        // requested below.
        var network = GraphPlanningEngineTest.chain().stock(LOG, 2);
        var grid = network.grid();
        var graph = GraphCompiler.compile(grid.getCraftingService(), grid.getStorageService().getCachedInventory(), PLANKS, TestGame.level());
        // Planks have a single producer in this graph, and its `source()` is the log-to-planks
        // pattern that the hand-built states record.
        IPatternDetails logToPlanks = graph.producersByOutput().get(PLANKS).getFirst().source();

        // Records two crafts without extracting their logs. The gate must reject this state and
        // fill the shortage map with the two uncovered logs.
        var uncovered = new GraphPlanningState(Map.of(LOG, 2L), Map.of());
        uncovered.addCrafting(logToPlanks, 2);
        Map<AEKey, PlanAmount> shortage = new LinkedHashMap<>();
        String reason = MaterialClosureGate.validate(uncovered, graph, 8, shortage);
        assertTrue(reason != null && reason.startsWith("material closure violated"), reason);
        assertEquals(Map.of(LOG, PlanAmount.of(2)), shortage);

        var covered = new GraphPlanningState(Map.of(LOG, 2L), Map.of());
        covered.addCrafting(logToPlanks, 2);
        // Extracting the two logs covers the crafts' consumption. Two crafts at four planks each
        // cover a request of 8 but fall one short of 9. The last check shows that the gate also
        // checks the requested output itself.
        covered.extract(LOG, 2, false);
        assertNull(MaterialClosureGate.validate(covered, graph, 8, null));
        assertTrue(MaterialClosureGate.validate(covered, graph, 9, null).contains(PLANKS + " short 1"),
                "the request itself must be covered");

        // The material plan assigns the two extracted logs to the one pattern that consumed them.
        var bill = MaterialClosureGate.buildMaterialPlan(covered, graph, PlanAmount.of(8));
        assertEquals(PlanAmount.of(2), bill.assigned().get(logToPlanks).getAmount(LOG));
    }
}
