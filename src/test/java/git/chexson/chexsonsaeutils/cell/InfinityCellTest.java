/*
 * Tests the infinity cell's exact BigInteger storage. The first test puts a cell in an AE2 drive
 * and inserts past Long.MAX_VALUE through the grid's storage. It then compares what several
 * readers report: the cell's exact snapshot, the network's long counter, the exact storage adapter
 * and the planning supply capture. A second server run on the same world reloads the drive and
 * expects an equal snapshot. The second test uses a cell taken straight from an item stack; it
 * checks that extraction stops at the stored amount and that only real changes move the snapshot's
 * revision.
 */
package git.chexson.chexsonsaeutils.cell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageCells;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshot;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;
import git.chexson.chexsonsaeutils.terminal.storage.CellExactStorageAdapterImpl;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class InfinityCellTest {
    /**
     * Long.MAX_VALUE + 5 = 9,223,372,036,854,775,812, a value no long can hold.
     */
    private static final BigInteger BEYOND_LONG = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.valueOf(5));

    @Test
    void aCellHoldsAmountsBeyondLongAndEveryReaderSeesThemExactlyAlsoAfterARestart() {
        var world = TestGame.newWorld();
        // The snapshot passes from the first server run to the second through this reference,
        // since the lambdas cannot assign a local variable.
        var before = new AtomicReference<ExactCellSnapshot>();
        TestGame.withServer(world, server -> {
            var stone = AEItemKey.of(Items.STONE);
            var water = AEFluidKey.of(Fluids.WATER);
            var level = server.server().overworld();
            level.setBlock(BlockPos.ZERO, AEBlocks.DRIVE.block().defaultBlockState(), 3);
            var drive = (DriveBlockEntity) level.getBlockEntity(BlockPos.ZERO);
            var stack = new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get());
            drive.setCell(0, stack);

            // The drive is expected to hand back the mod's own InfinityCellInventory for slot 0,
            // not a wrapper, so the later casts hold.
            var cell = drive.getOriginalCellInventory(0);
            assertInstanceOf(InfinityCellInventory.class, cell);
            var network = drive.getMainNode().getGrid().getStorageService().getInventory();
            // Two inserts, first Long.MAX_VALUE and then 5, add up to BEYOND_LONG stone. Each
            // returns its full amount, showing the network accepted all of it even though the sum
            // overflows a long.
            assertEquals(Long.MAX_VALUE, network.insert(stone, Long.MAX_VALUE, Actionable.MODULATE, IActionSource.empty()));
            assertEquals(5, network.insert(stone, 5, Actionable.MODULATE, IActionSource.empty()));
            // 250 water puts a fluid key beside the item key in the same cell.
            assertEquals(250, network.insert(water, 250, Actionable.MODULATE, IActionSource.empty()));

            var exact = ((InfinityCellInventory) cell).readExactSnapshot().amounts();
            // The exact map must hold both keys at their true amounts, with no rounding or
            // capping.
            assertEquals(Map.of(stone, BEYOND_LONG, water, BigInteger.valueOf(250)), exact);
            KeyCounter reading = network.getAvailableStacks();
            // The network's KeyCounter counts in longs, so the stone reading stops at
            // Long.MAX_VALUE.
            assertEquals(Long.MAX_VALUE, reading.get(stone), "the long reading saturates");

            // The adapter reads the cell directly and must report the full finite BEYOND_LONG.
            assertEquals(StorageAmount.finite(BEYOND_LONG),
                    new CellExactStorageAdapterImpl().read(cell, server.server()).get(stone));
            // The capture is given the grid and the capped long reading. supplyOf, passed the
            // saturated long, must still return the exact BEYOND_LONG, so planning is not limited
            // to the capped value.
            var truth = PlanningSupplyTruth.capture(drive.getMainNode().getGrid(), reading);
            assertEquals(PlanAmount.of(BEYOND_LONG), truth.supplyOf(stone, reading.get(stone)));

            before.set(((InfinityCellInventory) cell).readExactSnapshot());
        });
        // A second run on the same world loads the drive at BlockPos.ZERO from the save. Its
        // cell's snapshot must equal the one taken before the first run ended.
        TestGame.withServer(world, server -> {
            var drive = (DriveBlockEntity) server.server().overworld().getBlockEntity(BlockPos.ZERO);
            assertEquals(before.get(), ((InfinityCellInventory) drive.getOriginalCellInventory(0)).readExactSnapshot());
        });
    }

    @Test
    void extractionTakesAtMostWhatIsStoredAndEachChangeAdvancesTheRevision() {
        TestGame.game();
        var stone = AEItemKey.of(Items.STONE);
        // No server runs in this test. The cell inventory comes straight from a new stack, with
        // null as the second argument.
        var cell = (InfinityCellInventory) StorageCells.getCellInventory(new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get()), null);
        cell.insertExact(stone, BEYOND_LONG, Actionable.MODULATE, IActionSource.empty());
        long revision = cell.readExactSnapshot().revision();

        // Asking for 10 more than is stored returns only the stored BEYOND_LONG. Because this is
        // SIMULATE, the next line expects the revision unchanged.
        assertEquals(BEYOND_LONG, cell.extractExact(stone, BEYOND_LONG.add(BigInteger.TEN), Actionable.SIMULATE, IActionSource.empty()));
        assertEquals(revision, cell.readExactSnapshot().revision(), "a simulation changes nothing");
        // The long extract takes Long.MAX_VALUE out of 9,223,372,036,854,775,812, leaving 5, which
        // the next line checks.
        assertEquals(Long.MAX_VALUE, cell.extract(stone, Long.MAX_VALUE, Actionable.MODULATE, IActionSource.empty()));
        assertEquals(BigInteger.valueOf(5), cell.exactAmount(stone));
        assertNotEquals(revision, cell.readExactSnapshot().revision());
        // Asking for 10 with 5 stored returns 5. The emptied key then leaves the snapshot map
        // entirely rather than staying at zero.
        assertEquals(BigInteger.valueOf(5), cell.extractExact(stone, BigInteger.TEN, Actionable.MODULATE, IActionSource.empty()));
        assertEquals(Map.of(), cell.readExactSnapshot().amounts());
    }
}
