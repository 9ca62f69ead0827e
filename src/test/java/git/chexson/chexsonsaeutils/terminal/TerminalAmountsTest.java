package git.chexson.chexsonsaeutils.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.menu.me.common.GridInventoryEntry;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountComparison;
import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountFormatterImpl;
import git.chexson.chexsonsaeutils.terminal.display.TerminalTooltipLinesImpl;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrame;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks how the terminal handles amounts without a world: compact and full formatting, ordering
 * of entries by amount, the frame codec's round trip and the frames it rejects, and tooltip
 * wrapping. boot calls TestGame.game() once before all tests, ahead of building item and fluid
 * keys. BEYOND_LONG, Long.MAX_VALUE plus 10 (9,223,372,036,854,775,817), is used in several tests
 * to show that amounts which do not fit in a long survive formatting, comparison and encoding.
 */
class TerminalAmountsTest {
    private static final BigInteger BEYOND_LONG = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.TEN);

    @BeforeAll
    static void boot() {
        TestGame.game();
    }

    @Test
    void amountsAreAbbreviatedGroupedAndScaledToTheKeysUnit() {
        var formatter = new TerminalAmountFormatterImpl();
        var water = AEFluidKey.of(Fluids.WATER);

        // Compact form keeps three significant digits with a suffix: 1,234,567 gives 1.23M and
        // BEYOND_LONG, about 9.22×10^18, gives 9.22E; 1.23×10^21 is past the E range and falls to
        // exponent form.
        assertEquals("1.23M", formatter.compact(StorageAmount.finite(BigInteger.valueOf(1_234_567))));
        assertEquals("9.22E", formatter.compact(StorageAmount.finite(BEYOND_LONG)));
        assertEquals("1.23e21", formatter.compact(StorageAmount.finite(new BigInteger("1234567890123456789012"))));
        assertEquals("9,223,372,036,854,775,817", formatter.full(StorageAmount.finite(BEYOND_LONG)));
        assertEquals("∞", formatter.full(StorageAmount.infinite()));

        // Water amounts are divided by 1000 per bucket first: 1,234,567 gives 1234.567, shown as
        // 1.23k; 1500 gives 1.5 B; 999,999 gives 999.999, shown as 999, which is cut off rather
        // than rounded up to 1000.
        assertEquals("1.23k", formatter.compact(water, StorageAmount.finite(BigInteger.valueOf(1_234_567))));
        assertEquals("1.5 B", formatter.full(water, StorageAmount.finite(BigInteger.valueOf(1500))));
        assertEquals("999", formatter.compact(water, StorageAmount.finite(BigInteger.valueOf(999_999))));
    }

    @Test
    void comparisonScalesByEachKeysUnitAndPutsUnboundedFirst() {
        var stone = AEItemKey.of(Items.STONE);
        var water = AEFluidKey.of(Fluids.WATER);
        var stoneEntry = new GridInventoryEntry(1, stone, 1, 0, false);
        var waterEntry = new GridInventoryEntry(2, water, 500, 0, false);

        // With null in the first place of a pair, the grid entry's amount decides: 500 water is
        // half a bucket, less than one stone.
        assertTrue(TerminalAmountComparison.compare(null, waterEntry, null, stoneEntry) < 0, "half a bucket is less than one item");
        var huge = new TerminalEntry(1, stone, StorageAmount.finite(BEYOND_LONG), false, null);
        // When a TerminalEntry is given, its amount is used instead of the grid entry's, so
        // BEYOND_LONG stone beats half a bucket.
        assertTrue(TerminalAmountComparison.compare(huge, stoneEntry, null, waterEntry) > 0);
        var unbounded = new TerminalEntry(2, water, StorageAmount.infinite(), false, null);
        // An infinite amount sorts above even BEYOND_LONG.
        assertTrue(TerminalAmountComparison.compare(unbounded, waterEntry, huge, stoneEntry) > 0);
    }

    @Test
    void aFrameRoundTripsThroughTheByteBuffer() {
        // The frame mixes an amount beyond a long, a fluid, an infinite amount, and both null and
        // non-null values in the last entry field; equality after reading means every field
        // survives.
        var frame = new TerminalFrame(3, 2, false, true, true, List.of(
                new TerminalEntry(0, AEItemKey.of(Items.STONE), StorageAmount.finite(BEYOND_LONG), true, 64L),
                new TerminalEntry(1, AEFluidKey.of(Fluids.LAVA), StorageAmount.finite(BigInteger.valueOf(250)), false, null),
                new TerminalEntry(5, AEItemKey.of(Items.DIAMOND), StorageAmount.infinite(), false, null)), List.of(4, 7));
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        TerminalFrameCodec.write(buf, frame);

        assertEquals(frame, TerminalFrameCodec.read(buf));
    }

    @Test
    void theCodecRefusesNonCanonicalAmountsBadRevisionsAndTrailingBytes() {
        // A hand-built amount, a byte 1 followed by a one-element byte array, must make readAmount
        // throw.
        var small = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        small.writeByte(1);
        small.writeByteArray(new byte[] {5});
        assertThrows(IllegalArgumentException.class, () -> TerminalFrameCodec.readAmount(small));

        var stale = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        // A frame whose first two values are both 2 must fail to read, while the 3, 2 frame above
        // round-trips.
        TerminalFrameCodec.write(stale, new TerminalFrame(2, 2, true, true, true, List.of(), List.of()));
        assertThrows(IllegalArgumentException.class, () -> TerminalFrameCodec.read(stale));

        var trailing = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        // A frame that reads fine on its own fails once one extra byte follows it, so read
        // requires the buffer to be used up.
        TerminalFrameCodec.write(trailing, new TerminalFrame(1, 0, true, true, true, List.of(), List.of()));
        trailing.writeByte(0);
        assertThrows(IllegalArgumentException.class, () -> TerminalFrameCodec.read(trailing));
    }

    @Test
    void tooltipsWrapToTheWidthWithoutSplittingASurrogatePair() {
        // Width is measured with String::length in UTF-16 units: ab plus the two-unit emoji would
        // be 4, over 3, so the line breaks after ab; the emoji with c is exactly 3, and d is left
        // over.
        var lines = new TerminalTooltipLinesImpl().wrap("ab\uD83D\uDE00cd", 3, String::length);
        assertEquals(List.of("ab", "\uD83D\uDE00c", "d"), lines);
    }
}
