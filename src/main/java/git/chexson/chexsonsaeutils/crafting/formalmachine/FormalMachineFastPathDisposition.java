package git.chexson.chexsonsaeutils.crafting.formalmachine;

/**
 * The structured disposition of a fast-path request submitted to a provider.
 */
public enum FormalMachineFastPathDisposition {
    /**
     * Declaration order fixes ordinal() and compareTo, so reorder with care.
     */
    ACCEPTED,
    PARTIALLY_ACCEPTED,
    REJECTED,
    FALLBACK
}
