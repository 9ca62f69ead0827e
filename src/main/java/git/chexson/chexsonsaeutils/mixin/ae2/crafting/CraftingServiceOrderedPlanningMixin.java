/*
 * Swaps the CraftingCalculation that CraftingService.beginCraftingCalculation constructs for an
 * OrderedPlanningCalculation built from the same arguments. The service keeps the rest of its own
 * flow unchanged.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;
import appeng.me.service.CraftingService;

import git.chexson.chexsonsaeutils.crafting.solve.OrderedPlanningCalculation;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Every calculation the crafting service begins runs the configured planning order (GRAPH, NATIVE)
 * instead of AE2's own calculation alone.
 */
@Mixin(value = CraftingService.class, remap = false)
public abstract class CraftingServiceOrderedPlanningMixin {
    /**
     * The redirect replaces the constructor call itself, so the handler's parameters must match
     * CraftingCalculation's constructor one for one. The service still receives an object typed as
     * CraftingCalculation.
     */
    @Redirect(method = "beginCraftingCalculation",
            at = @At(value = "NEW", target = "appeng/crafting/CraftingCalculation"))
    private CraftingCalculation chexsonsaeutils$orderedCalculation(Level level, IGrid grid,
            ICraftingSimulationRequester requester, GenericStack output, CalculationStrategy strategy) {
        return new OrderedPlanningCalculation(level, grid, requester, output, strategy);
    }
}
