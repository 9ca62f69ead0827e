/*
 * Rewrites the stored, missing and to-craft lines of a tooltip to show exact wide amounts or
 * scientific-style numbers. The tooltip is expected to hold one line per positive shown amount, in
 * stored, missing, craft order, starting at blockStart. applyWideAmounts uses shownLineCount for
 * that block's length, rebuilds the block and swaps it in place.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;
import appeng.core.localization.GuiText;

import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class WideAmountConfirmLines {
    /**
     * KINDS and KEYS are parallel arrays: one index selects the snapshot kind, the translation key
     * and the slot in shown.
     */
    private static final WideAmountKind[] KINDS = {
            WideAmountKind.USED,
            WideAmountKind.MISSING,
            WideAmountKind.EMIT
    };

    private static final String[] KEYS = {
            GuiText.FromStorage.getTranslationKey(),
            GuiText.Missing.getTranslationKey(),
            GuiText.ToCraft.getTranslationKey()
    };

    private WideAmountConfirmLines() {
    }

    public static int shownLineCount(long storedAmount, long missingAmount, long craftAmount) {
        int count = 0;
        if (storedAmount > 0) {
            count++;
        }
        if (missingAmount > 0) {
            count++;
        }
        if (craftAmount > 0) {
            count++;
        }
        return count;
    }

    public static int applyWideAmounts(
            @Nullable List<Component> lines,
            int blockStart,
            long storedShown,
            long missingShown,
            long craftShown,
            @Nullable WideLedgerSnapshot snapshot,
            @Nullable AEKey key,
            AmountFormat format,
            AmountNumberStyle style) {
        if (lines == null || key == null) {
            return 0;
        }
        boolean restyle = style == AmountNumberStyle.SCIENTIFIC
                && format == AmountFormat.SLOT;
        boolean hasSnapshot = snapshot != null && !snapshot.isEmpty();
        // No restyle and no wide data, so the list is left unchanged.
        if (!restyle && !hasSnapshot) {
            return 0;
        }
        long[] shown = {storedShown, missingShown, craftShown};
        int existing = shownLineCount(storedShown, missingShown, craftShown);
        // A block starting before the list or running past its end does not match the expected
        // layout, so nothing is touched.
        if (blockStart < 0 || blockStart + existing > lines.size()) {
            return 0;
        }
        BigInteger[] exact = new BigInteger[KINDS.length];
        int hits = 0;
        if (hasSnapshot) {
            for (int index = 0; index < KINDS.length; index++) {
                exact[index] = snapshot.get(KINDS[index], key);
                if (exact[index] != null) {
                    hits++;
                }
            }
        }
        if (hits == 0 && !restyle) {
            return 0;
        }
        var current = new ArrayList<>(lines.subList(blockStart, blockStart + existing));
        var rebuilt = new ArrayList<Component>(KINDS.length);
        int cursor = 0;
        int rewritten = 0;
        for (int index = 0; index < KINDS.length; index++) {
            // Each positive shown amount owns the next old line, so the cursor advances even when
            // that line is about to be replaced by an exact value.
            Component kept = shown[index] > 0
                    && cursor < current.size()
                    ? current.get(cursor++)
                    : null;
            // An exact value wins and can add a line even when the shown amount was 0: shown 5/0/7
            // plus an exact missing amount turns two lines into three.
            if (exact[index] != null) {
                rebuilt.add(Component.translatable(KEYS[index],
                        EnhancedCraftingStatusFormatting.formatAmount(
                                key,
                                exact[index],
                                format,
                                style)));
            } else if (kept != null && restyle) {
                rebuilt.add(Component.translatable(KEYS[index],
                        EnhancedCraftingStatusFormatting.formatAmount(
                                key,
                                BigInteger.valueOf(shown[index]),
                                format,
                                style)));
                rewritten++;
            } else if (kept != null) {
                rebuilt.add(kept);
            }
        }
        // Each removal at blockStart shifts the next old line into place, so existing removals
        // clear the whole block.
        for (int index = 0; index < existing; index++) {
            lines.remove(blockStart);
        }
        lines.addAll(blockStart, rebuilt);
        // Counts the lines that got new text, exact plus restyled; reused lines are not counted.
        return hits + rewritten;
    }
}
