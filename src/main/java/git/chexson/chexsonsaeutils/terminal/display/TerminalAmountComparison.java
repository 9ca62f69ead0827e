/*
 * Orders two terminal rows by amount, taking the exact TerminalEntry amount when one is given and
 * the native entry's stored amount otherwise. Unbounded amounts sort after every finite one.
 * Finite amounts are compared in display units by cross-multiplying with the other key's amount
 * per unit, so no division or rounding occurs. Both native entries must be non-null, since their
 * keys are always read.
 */
package git.chexson.chexsonsaeutils.terminal.display;

import appeng.menu.me.common.GridInventoryEntry;

import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;

import java.math.BigInteger;

public final class TerminalAmountComparison {
    private TerminalAmountComparison() {}

    public static int compare(
            TerminalEntry terminalA, GridInventoryEntry nativeA,
            TerminalEntry terminalB, GridInventoryEntry nativeB) {
        boolean infiniteA = terminalA != null && terminalA.amount().unbounded();
        boolean infiniteB = terminalB != null && terminalB.amount().unbounded();
        // Two unbounded amounts compare equal; a null terminal entry always counts as finite.
        if (infiniteA || infiniteB) return Boolean.compare(infiniteA, infiniteB);
        BigInteger amountA = terminalA == null
                ? BigInteger.valueOf(nativeA.getStoredAmount())
                : terminalA.amount().value();
        BigInteger amountB = terminalB == null
                ? BigInteger.valueOf(nativeB.getStoredAmount())
                : terminalB.amount().value();
        // Example: A is 3000 at 1000 per unit and B is 2 at 1 per unit, so 3000*1 is compared with
        // 2*1000 and A (3 units) sorts after B.
        return amountA.multiply(BigInteger.valueOf(nativeB.getWhat().getAmountPerUnit()))
                .compareTo(amountB.multiply(BigInteger.valueOf(nativeA.getWhat().getAmountPerUnit())));
    }
}
