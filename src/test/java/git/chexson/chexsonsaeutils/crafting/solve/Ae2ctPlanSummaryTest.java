/*
 * Checks how plan summaries behave when the ae2ct mod is present. A summary built from an AE2
 * crafting plan carries a job. Rebuilding it for declared shortages must produce a new summary
 * that shares the same job. A summary built without a job must come back from a write and read
 * with an empty one.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;
import appeng.menu.me.crafting.CraftingPlanSummary;

import git.chexson.chexsonsaeutils.TestGame;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** With ae2ct, plan summaries carry its crafting tree as their job. */
class Ae2ctPlanSummaryTest {
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);

    /**
     * Builds a plan for four sticks that uses two planks. It declares `missing` planks as missing,
     * and the `simulation` flag is set by the caller.
     */
    private static CraftingPlan plan(boolean simulation, long missing) {
        var used = new KeyCounter();
        used.add(PLANKS, 2);
        var lacking = new KeyCounter();
        lacking.add(PLANKS, missing);
        return new CraftingPlan(new GenericStack(AEItemKey.of(Items.STICK), 4), 0, simulation, false, used,
                new KeyCounter(), lacking, Map.of());
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void aSummaryRebuiltForItsShortagesKeepsItsJobAndOneWithoutAJobIsWrittenWithAnEmptyOne() {
        // Called before any summary is built, so that the game is set up first.
        TestGame.game();
        var summary = CraftingPlanSummary.fromJob(null, IActionSource.empty(), plan(false, 0));
        assertNotNull(summary.getJob(), "ae2ct's tree of AE2's own plan");
        // A simulation with two missing planks makes the reveal build a new summary, and that
        // summary must reuse the original job instance.
        var revealed = PartialPlanMissingSummary.revealDeclaredMissing(summary, plan(true, 2));
        assertNotSame(summary, revealed);
        assertSame(summary.getJob(), revealed.getJob());

        // Written without a job, this summary must read back with a job whose steps are empty.
        var withoutJob = new CraftingPlanSummary(0, false, List.of());
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        withoutJob.write(buffer);
        assertTrue(CraftingPlanSummary.read(buffer).getJob().steps().isEmpty());
    }
}
