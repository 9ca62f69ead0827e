/*
 * Enumerates five recipe candidate sources, from explicit adapter down to unsupported.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

public enum MachineRecipeCandidateSource {
    EXPLICIT_ADAPTER,
    CONFIG_MAPPING,
    GENERIC_RECIPE_TYPE,
    REFLECTIVE_SHAPE,
    UNSUPPORTED
}
