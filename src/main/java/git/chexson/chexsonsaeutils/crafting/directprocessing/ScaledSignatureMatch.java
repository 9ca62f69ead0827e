/*
 * Pairs a recipe signature with the execution count matched against it.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

record ScaledSignatureMatch(RecipeSignature signature, long executionCount) {
}
