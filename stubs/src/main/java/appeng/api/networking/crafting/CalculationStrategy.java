// Stand-in for AE2's appeng.api.networking.crafting.CalculationStrategy: what a calculation does when stock runs short.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    /** Plan the whole request and report what is missing. */
    REPORT_MISSING_ITEMS,
    /** Plan the largest amount that can be crafted without anything missing. */
    CRAFT_LESS
}
