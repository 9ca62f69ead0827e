package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;

import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountFormatterImpl;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formats exact amounts for the crafting status and confirm lines, in the key's units: FULL gives
 * the grouped whole amount; the slot formats give the terminal's abbreviation or, in scientific
 * style, three significant digits with a power of ten.
 */
public final class EnhancedCraftingStatusFormatting {
    private static final TerminalAmountFormatterImpl FORMATTER = new TerminalAmountFormatterImpl();

    private EnhancedCraftingStatusFormatting() {
    }

    public static String formatAmount(AEKey key, BigInteger amount, AmountFormat format, AmountNumberStyle style) {
        StorageAmount stored = StorageAmount.finite(amount.max(BigInteger.ZERO));
        if (format == AmountFormat.FULL) {
            return FORMATTER.full(key, stored);
        }
        if (style != AmountNumberStyle.SCIENTIFIC) {
            return FORMATTER.compact(key, stored);
        }
        // For example 1,234,567 items give "1.23E6"; amounts below 1000 units stay plain.
        BigDecimal units = new BigDecimal(stored.value()).divide(BigDecimal.valueOf(key.getAmountPerUnit()),
                new MathContext(3, RoundingMode.DOWN));
        if (units.compareTo(BigDecimal.valueOf(1_000)) < 0) {
            return units.stripTrailingZeros().toPlainString();
        }
        int exponent = units.precision() - units.scale() - 1;
        return units.movePointLeft(exponent).stripTrailingZeros().toPlainString() + "E" + exponent;
    }
}
