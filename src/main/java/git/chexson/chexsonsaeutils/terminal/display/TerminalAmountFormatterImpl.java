/*
 * Turns exact storage amounts into text. Compact forms keep at most three significant digits,
 * truncated, and add a k-to-E suffix or e notation. Full forms write every digit with thousands
 * commas. The key-aware methods scale by the key's amount per unit, and fall back to the raw-count
 * methods for unbounded amounts or a ratio of 1.
 */
package git.chexson.chexsonsaeutils.terminal.display;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class TerminalAmountFormatterImpl implements TerminalAmountFormatter {
    @Override
    public String compact(AEKey key, StorageAmount amount) {
        if (amount.unbounded() || key.getAmountPerUnit() == 1) return compact(amount);
        // The division truncates to 3 significant digits, so 12345 at 1000 per unit gives 12.3.
        BigDecimal units = new BigDecimal(amount.value()).divide(
                BigDecimal.valueOf(key.getAmountPerUnit()), new MathContext(3, RoundingMode.DOWN));
        if (units.compareTo(BigDecimal.valueOf(1_000)) < 0) {
            return units.stripTrailingZeros().toPlainString();
        }
        // exponent is the power of ten of the leading digit. 45600 units is stored as 456 with
        // scale -2, so exponent is 4, group is 1, shift is 3 and the text is 45.6k.
        int exponent = units.precision() - units.scale() - 1;
        String[] suffixes = {"", "k", "M", "G", "T", "P", "E"};
        int group = exponent / 3;
        // Beyond the E suffix, the value moves left by its whole exponent and is written in e
        // notation.
        int shift = group < suffixes.length ? group * 3 : exponent;
        return units.movePointLeft(shift).stripTrailingZeros().toPlainString()
                + (group < suffixes.length ? suffixes[group] : "e" + exponent);
    }

    @Override
    public String full(AEKey key, StorageAmount amount) {
        if (amount.unbounded()) return full(amount);
        int perUnit = key.getAmountPerUnit();
        if (perUnit <= 0) throw new IllegalArgumentException("键的显示单位比例必须为正数");
        String value;
        if (perUnit == 1) {
            value = full(amount);
        } else {
            // Only ratios whose sole prime factors are 2 and 5 divide exactly into a terminating
            // decimal. Any other ratio is shown as a fraction, so 7 at 3 per unit gives 7/3.
            int denominator = perUnit;
            while (denominator % 2 == 0) denominator /= 2;
            while (denominator % 5 == 0) denominator /= 5;
            value = denominator == 1
                    ? new BigDecimal(amount.value()).divide(BigDecimal.valueOf(perUnit)).stripTrailingZeros().toPlainString()
                    : full(amount) + "/" + perUnit;
        }
        return key.getUnitSymbol() == null ? value : value + " " + key.getUnitSymbol();
    }

    @Override
    public String compact(StorageAmount amount) {
        if (amount.unbounded()) return "∞";
        String value = amount.value().toString();
        int digits = value.length();
        if (digits <= 3) return value;
        String[] units = {"", "k", "M", "G", "T", "P", "E"};
        // group counts whole thousands below the leading digits. 1234567 has 7 digits, giving
        // group 2, head 1 and two decimals, so 1.23M with the tail truncated.
        int group = (digits - 1) / 3;
        int head = group < units.length ? digits - group * 3 : 1;
        int decimals = Math.max(0, 3 - head);
        String label = value.substring(0, head);
        if (decimals > 0) label += "." + value.substring(head, head + decimals);
        return label + (group < units.length ? units[group] : "e" + (digits - 1));
    }

    @Override
    public String full(StorageAmount amount) {
        if (amount.unbounded()) return "∞";
        String value = amount.value().toString();
        StringBuilder out = new StringBuilder(value.length() + value.length() / 3);
        for (int i = 0; i < value.length(); i++) {
            // A comma goes before each position whose remaining digit count is a multiple of
            // three, so 1234567 becomes 1,234,567.
            if (i > 0 && (value.length() - i) % 3 == 0) out.append(',');
            out.append(value.charAt(i));
        }
        return out.toString();
    }
}
