// Stand-in for AE2's appeng.api.stacks.AmountFormat: how an amount is shown.
package appeng.api.stacks;

public enum AmountFormat {
    FULL, SLOT
}
