// Stand-in for AE2's appeng.api.networking.crafting.CraftingSubmitErrorCode: why a job was not submitted.
package appeng.api.networking.crafting;

public enum CraftingSubmitErrorCode {
    INCOMPLETE_PLAN, NO_CPU_FOUND, NO_SUITABLE_CPU_FOUND, CPU_BUSY, CPU_TOO_SMALL, MISSING_INGREDIENT
}
