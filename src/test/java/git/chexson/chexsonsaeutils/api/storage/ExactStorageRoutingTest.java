/*
 * Tests the exact BigInteger routing of ExactStorageInsertion and ExactStorageExtraction over
 * mount lists, where each inner list is a group of storages tried in turn. Plain
 * BasicCellInventory cells take long amounts, while the infinity cell takes amounts past a long. A
 * request of 2^70 therefore shows how a huge amount is split across both kinds. The last test
 * checks that a storage claiming more than it was offered, and a negative request, are rejected.
 */
package git.chexson.chexsonsaeutils.api.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.me.cells.BasicCellInventory;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExactStorageRoutingTest {
    private static final IActionSource SOURCE = IActionSource.empty();
    private static final BigInteger TWO_POW_70 = BigInteger.TWO.pow(70);
    /**
     * Set in boot rather than in a field initializer, so the item key is made after the game has
     * booted.
     */
    private static AEKey stone;

    @BeforeAll
    static void boot() {
        TestGame.game();
        stone = AEItemKey.of(Items.STONE);
    }

    private static InfinityCellInventory cell() {
        return (InfinityCellInventory) StorageCells.getCellInventory(new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get()), null);
    }

    /** A basic cell that asks to be filled first. */
    private static BasicCellInventory preferred(long capacity) {
        // Overrides only the preference check, so apart from that it is an ordinary basic cell of
        // the given capacity.
        return new BasicCellInventory(capacity) {
            @Override
            public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
                return true;
            }
        };
    }

    @Test
    void insertionFillsPreferredStoragesOfAGroupFirstThenTheRestThenTheNextGroup() {
        var plain = new BasicCellInventory(100);
        var favoured = preferred(30);
        var exact = cell();
        // Two groups: plain and favoured first, then the infinity cell alone.
        List<List<MEStorage>> mounts = List.of(List.of(plain, favoured), List.of(exact));

        // The predicate marks no storage as removed.
        var accepted = ExactStorageInsertion.insertIntoMounts(mounts, storage -> false, stone,
                TWO_POW_70, Actionable.MODULATE, SOURCE);

        // Worked numbers: favoured takes its 30 first though listed second, plain then takes 100,
        // and the next group's cell gets 2^70 − 130, so the whole 2^70 is accepted.
        assertEquals(TWO_POW_70, accepted);
        assertEquals(30, favoured.getAvailableStacks().get(stone));
        assertEquals(100, plain.getAvailableStacks().get(stone));
        assertEquals(TWO_POW_70.subtract(BigInteger.valueOf(130)), exact.exactAmount(stone));
    }

    @Test
    void insertionSkipsRemovedStoragesAndReportsWhatNoMountTook() {
        var removed = new BasicCellInventory(100);
        var small = new BasicCellInventory(10);
        // Set.of(removed)::contains marks the first cell as removed, so only small is filled,
        // taking 10 of the 50 offered.
        var accepted = ExactStorageInsertion.insertIntoMounts(List.of(List.of(removed, small)), Set.of(removed)::contains,
                stone, BigInteger.valueOf(50), Actionable.MODULATE, SOURCE);

        // accepted is 10, not 50; the other 40 are reported as not taken rather than failing.
        assertEquals(BigInteger.TEN, accepted);
        assertEquals(0, removed.getAvailableStacks().get(stone));
    }

    @Test
    void extractionWalksTheMountsInOrderAndCapsPlainStoragesAtLongMax() {
        var first = new BasicCellInventory(40);
        first.insert(stone, 40, Actionable.MODULATE, SOURCE);
        var exact = cell();
        exact.insertExact(stone, TWO_POW_70, Actionable.MODULATE, SOURCE);

        var taken = ExactStorageExtraction.extractFromMounts(List.of(List.of(first), List.of(exact)), storage -> false, null,
                stone, TWO_POW_70, Actionable.MODULATE, SOURCE);

        assertEquals(TWO_POW_70, taken);
        assertEquals(0, first.getAvailableStacks().get(stone));
        assertEquals(BigInteger.valueOf(40), exact.exactAmount(stone));
        // A plain cell's storage uses long amounts, so a single extract asking 2^70 returns at
        // most Long.MAX_VALUE; SIMULATE leaves the cell unchanged.
        var plain = new BasicCellInventory(Long.MAX_VALUE);
        plain.insert(stone, Long.MAX_VALUE, Actionable.MODULATE, SOURCE);
        assertEquals(BigInteger.valueOf(Long.MAX_VALUE), ExactStorageExtraction.extract(plain, stone, TWO_POW_70, Actionable.SIMULATE, SOURCE));
    }

    @Test
    void aStorageReportingMoreThanItWasOfferedOrANegativeRequestIsRefused() {
        // Claims to accept one more than it was offered, e.g. 11 of 10.
        MEStorage liar = new MEStorage() {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                return amount + 1;
            }

            @Override
            public Component getDescription() {
                return Component.literal("liar");
            }
        };
        // Accepting more than offered makes insert throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ExactStorageInsertion.insert(liar, stone, BigInteger.TEN, Actionable.MODULATE, SOURCE));
        // A negative request of −1 makes extract throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ExactStorageExtraction.extract(liar, stone, BigInteger.ONE.negate(), Actionable.MODULATE, SOURCE));
    }
}
