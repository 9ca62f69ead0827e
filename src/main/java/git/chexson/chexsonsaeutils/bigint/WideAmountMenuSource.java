package git.chexson.chexsonsaeutils.bigint;

/**
 * Crafting-menu carrier for synced exact amounts and the wide-amount side-channel
 * (see {@link WideAmountKind}).
 */
public interface WideAmountMenuSource {
    /**
     * Synced exact amounts as a string.
     */
    String chexsonsaeutils$syncedExactBytes();

    /**
     * Wide-amount side channel, keyed by WideAmountKind tokens.
     */
    String chexsonsaeutils$syncedWideAmounts();
}
