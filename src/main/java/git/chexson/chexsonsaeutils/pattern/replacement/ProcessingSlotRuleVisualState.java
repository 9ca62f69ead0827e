/*
 * The three display states a processing slot rule can take.
 */
package git.chexson.chexsonsaeutils.pattern.replacement;

public enum ProcessingSlotRuleVisualState {
    UNCONFIGURED,
    CONFIGURED,
    PARTIALLY_INVALID
}
