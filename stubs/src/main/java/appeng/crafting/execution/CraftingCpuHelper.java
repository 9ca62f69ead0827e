// Stand-in for AE2's appeng.crafting.execution.CraftingCpuHelper: takes whole input templates out of a CPU's stock;
// the power of a firing.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ICraftingInventory;

public final class CraftingCpuHelper {
    private CraftingCpuHelper() {}

    /** The power one firing costs: one unit per operation of each input. */
    public static double calculatePatternPower(KeyCounter[] inputs) {
        double power = 0;
        for (KeyCounter slot : inputs) {
            for (var input : slot) power += (double) input.getLongValue() / input.getKey().getType().getAmountPerOperation();
        }
        return power;
    }

    /** Extracts up to {@code multiplier} whole templates; returns how many were taken. */
    public static long extractTemplates(ICraftingInventory inventory, InputTemplate template, long multiplier) {
        if (multiplier <= 0 || template.amount() <= 0) return 0;
        long stored = inventory.extract(template.key(), Long.MAX_VALUE, Actionable.SIMULATE);
        long templates = Math.min(multiplier, stored / template.amount());
        if (templates <= 0) return 0;
        inventory.extract(template.key(), templates * template.amount(), Actionable.MODULATE);
        return templates;
    }
}
