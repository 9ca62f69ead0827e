/*
 * Checks that infinite storage cells from three mods make their keys count as unbounded supply for
 * the graph planner. A `Cells` record stands in as a drive that holds the cells and is joined to a
 * test network. The test first checks the supply set reported for the grid, then plans a stick
 * request beyond `long` that depends on the endless planks. It runs only under the mods tag,
 * because the cell classes come from ExtendedAE and cell4.
 */
package git.chexson.chexsonsaeutils.crafting.material;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;
import appeng.me.cells.CreativeCellInventory;

import com.cell4.common.storage.AbstractInfinityStorage;
import com.glodblock.github.extendedae.common.inventory.InfinityCellInventory;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;

import java.math.BigInteger;
import java.util.Set;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Cells of endless supply, from AE2, ExtendedAE and cell4, as the graph planner sees them. */
class UnboundedSupplyTest {
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey STICK = AEItemKey.of(Items.STICK);

    /** A powered cell host on the grid, as a drive is. */
    private record Cells(StorageCell... cells) implements IChestOrDrive, IStorageProvider {
        @Override
        public int getCellCount() {
            return cells.length;
        }

        @Override
        public MEStorage getCellInventory(int slot) {
            // Both the cell inventory and the original cell inventory return the same array
            // element. A slot outside the array throws.
            return cells[slot];
        }

        @Override
        public StorageCell getOriginalCellInventory(int slot) {
            return cells[slot];
        }

        @Override
        public boolean isPowered() {
            // Always reports power, so the grid treats every held cell as active.
            return true;
        }

        @Override
        public void mountInventories(IStorageMounts mounts) {
            // Mounts every cell in array order, which is how the three cells reach the grid's
            // storage.
            for (StorageCell cell : cells) mounts.mount(cell);
        }
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void theirKeysAreUnboundedSupplyAndPlansBeyondLongMissNothing() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level).pattern(pattern(stack(Items.STICK, 4), stack(Items.OAK_PLANKS, 2)));
            // Joins the record as the network's storage provider. AE2's creative cell supplies
            // planks, ExtendedAE's infinity cell supplies logs, and an anonymous subclass of
            // cell4's infinity storage supplies stone.
            network.join(level, IStorageProvider.class, new Cells(new CreativeCellInventory(Set.of(PLANKS)),
                    new InfinityCellInventory(LOG), new AbstractInfinityStorage(Set.of(STONE)) {}));
            // Each of the three cell kinds must be recognised, so the set has to contain all three
            // keys.
            assertEquals(Set.of(PLANKS, LOG, STONE), PlanningSupplyTruth.currentUnboundedSupplies(network.grid()));

            var grid = network.grid();
            var session = GraphPlanningEngine.createSession(grid.getCraftingService(), grid.getStorageService().getCachedInventory(),
                    STICK, CalculationStrategy.REPORT_MISSING_ITEMS, 0, level, true, grid.getStorageService().getInventory(), grid);
            // 2^70 sticks at four per craft need 2^68 crafts and 2^69 planks, far beyond `long`.
            // The plan is not a simulation only because the plank supply counts as endless.
            var result = session.solve(PlanAmount.of(BigInteger.TWO.pow(70)), GraphPlanningSession.BudgetPolicy.ENFORCED);
            assertTrue(result.handled(), String.valueOf(result.declineReason()));
            assertFalse(result.plan().simulation(), "the planks are endless");
        });
    }
}
