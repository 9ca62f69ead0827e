// Stand-in for EMI's dev.emi.emi.api.recipe.handler.EmiCraftContext: the menu a recipe is to be crafted in.
package dev.emi.emi.api.recipe.handler;

import net.minecraft.world.inventory.AbstractContainerMenu;

public record EmiCraftContext<T extends AbstractContainerMenu>(T getScreenHandler) {
}
