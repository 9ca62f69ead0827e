// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.FluidStackComponent: the fluid_stack component.
package dev.latvian.mods.kubejs.recipe.component;

import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidStackComponent {
    public static final RecipeComponentType<FluidStack> FLUID_STACK = new RecipeComponentType<>("fluid_stack");

    private FluidStackComponent() {}
}
