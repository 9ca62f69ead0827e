/*
 * Enumerates the support states a machine can be in, three supported and four not.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

public enum MachineSupportStatus {
    SUPPORTED_EXPLICIT,
    SUPPORTED_CONFIG,
    SUPPORTED_GENERIC,
    UNSUPPORTED_UNREADABLE,
    UNSAFE_DYNAMIC,
    NEEDS_CONFIG_MAPPING,
    PENDING_REFRESH
}
