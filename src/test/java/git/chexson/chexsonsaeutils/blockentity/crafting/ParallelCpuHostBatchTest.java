/*
 * Checks how the parallel CPU hands crafting work to the imported mod's advanced alloy furnace.
 * Two in-world tests build a grid with furnaceRig, stock iron, plan and submit a gold job, then
 * tick until the CPU cluster is back to its single idle CPU. A third test, outside any world, asks
 * the batch capabilities factory how it treats a Furnace host. The tests reuse ParallelCpuTest's
 * Rig, Machine and place, so CPU block positions come from that class's shared counter. Tests
 * tagged MODS_TAG expect the extra mods to be loaded.
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerProvider;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapters;
import com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity;
import com.sorrowmist.useless.registry.ModBlocks;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.integration.hostbatch.ProviderBatchCapabilitiesFactoryImpl;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessFurnaceBatchHost;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The batches the parallel CPU offers the hosts that Useless Mod's alloy furnaces are. */
class ParallelCpuHostBatchTest {
    /**
     * Adapter id looked up in the furnace adapter registry. The first test needs it present after
     * TestGame.game() and the last needs it absent, so the two rest on which mod set is loaded.
     */
    private static final ResourceLocation ADAPTER = ResourceLocation.parse("chexsonsaeutils:parallel_cpu_bigint");
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_INGOT);
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);

    /** A grid with stock, an advanced alloy furnace holding the pattern and a parallel CPU. */
    private static ParallelCpuTest.Rig furnaceRig(StandInLauncher.Server server, IPatternDetails pattern) {
        var level = server.server().overworld();
        var network = new TestNetwork(level);
        // x 100 keeps the furnace away from the CPU blocks that place() puts at x 0, 1, 2 and
        // onward.
        var pos = new BlockPos(100, 64, 0);
        // Flag 3 is Minecraft's block-update plus client-notify combination.
        level.setBlock(pos, ModBlocks.ADVANCED_ALLOY_FURNACE.defaultBlockState(), 3);
        var furnace = (AdvancedAlloyFurnaceBlockEntity) level.getBlockEntity(pos);
        // Joining the furnace's main node puts its patterns in front of the crafting service. The
        // Rig below gets an empty Machine, so Rig.run's returnOutputs hands back nothing and every
        // output comes from the furnace itself.
        network.connect(furnace.getMainNode().getNode());
        furnace.addPattern(pattern);
        return new ParallelCpuTest.Rig(server, network, new ParallelCpuTest.Machine(), ParallelCpuTest.place(server, network.grid()));
    }

    /** Gold from iron, encoded as an AE2 processing pattern. */
    private static IPatternDetails processingPattern() {
        // The custom data tag gives the definition item a component, so its AEItemKey differs from
        // a bare processing pattern item.
        var tag = new CompoundTag();
        tag.putInt("pattern", 1);
        var definition = new ItemStack(AEItems.PROCESSING_PATTERN);
        definition.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // One gold ingot out for one iron ingot in per firing.
        return new TestNetwork.TestPattern(AEItemKey.of(definition), List.of(stack(Items.GOLD_INGOT, 1)),
                new IPatternDetails.IInput[] {TestNetwork.input(stack(Items.IRON_INGOT, 1))});
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void aBigIntegerBatchGoesWholeToAnAlloyFurnaceAndItsOutputsReachTheCpu() {
        TestGame.game();
        assertNotNull(AlloyFurnaceBigIntegerCpuAdapters.get(ADAPTER), "registered at the start");
        TestGame.withServer(server -> {
            var rig = furnaceRig(server, processingPattern());
            // 2^66 is above Long.MAX_VALUE (2^63 - 1), so the plan, the push and the returned
            // outputs must all keep BigInteger amounts.
            var amount = BigInteger.TWO.pow(66);
            rig.network().stock(IRON, amount);
            assertTrue(rig.submit(rig.plan(GOLD, PlanAmount.of(amount))).successful());
            // A single tick is enough for the whole batch to reach the furnace and for its gold to
            // come back into the job's stored amounts.
            server.tick();
            assertEquals(amount, rig.job().exactMenuAmounts().stored().get(GOLD), "one batch of every firing, handed back");
            rig.run();
            // Every firing ran: all 2^66 gold ingots reached storage and no iron is left.
            assertEquals(amount, rig.network().stored(GOLD));
            assertEquals(BigInteger.ZERO, rig.network().stored(IRON));
        });
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void pushesToAnAlloyFurnaceAreFoldedIntoOneScaledPattern() {
        TestGame.withServer(server -> {
            // Each firing makes 2 gold from 3 iron, so 24 gold needs 12 firings and exactly the 36
            // iron stocked.
            var rig = furnaceRig(server, TestNetwork.pattern(stack(Items.GOLD_INGOT, 2), stack(Items.IRON_INGOT, 3)));
            rig.network().stock(IRON, 36);
            assertTrue(rig.submit(rig.plan(GOLD, PlanAmount.of(24))).successful());
            rig.run(); // the furnace makes one firing of each pattern pushed to it
            assertEquals(BigInteger.valueOf(24), rig.network().stored(GOLD));
            assertEquals(BigInteger.ZERO, rig.network().stored(IRON));
        });
    }

    /** A furnace host as the mixin makes it, outside a world. */
    private static final class Furnace extends ParallelCpuTest.Machine implements UselessFurnaceBatchHost, AlloyFurnaceBigIntegerProvider {
        /**
         * Caps one folded push at 64 firings; the last test reads this back through
         * holderCapability.
         */
        @Override
        public long chexsonsaeutils$maxFoldedPushExecutions(IPatternDetails pattern) {
            return 64;
        }

        @Override
        public IPatternDetails chexsonsaeutils$foldPushPattern(IPatternDetails pattern, long executions) {
            return null;
        }
    }

    @Test
    void withoutUselessModNoAdapterIsRegisteredAndFurnacesAreFoldedHoldersOnly() {
        TestGame.game();
        assertNull(AlloyFurnaceBigIntegerCpuAdapters.get(ADAPTER));
        // The factory is given a supplier that yields null.
        var capabilities = new ProviderBatchCapabilitiesFactoryImpl().create(() -> null);
        var furnace = new Furnace();
        var pattern = processingPattern();
        // No adapter is registered, so there is no adapted declared host even with a predicate
        // that accepts every host.
        assertNull(capabilities.adaptedDeclaredHost(furnace, pattern, host -> true));
        var holder = capabilities.holderCapability(furnace);
        // The furnace is still treated as a holder that folds patterns, and it keeps the 64-firing
        // cap it declares.
        assertTrue(holder.foldsPattern());
        assertEquals(64, holder.maxPushExecutions(pattern));
    }
}
