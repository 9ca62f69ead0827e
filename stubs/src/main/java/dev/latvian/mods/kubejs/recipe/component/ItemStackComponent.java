// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.ItemStackComponent: the item_stack component.
package dev.latvian.mods.kubejs.recipe.component;

import net.minecraft.world.item.ItemStack;

public final class ItemStackComponent {
    public static final RecipeComponentType<ItemStack> ITEM_STACK = new RecipeComponentType<>("item_stack");

    private ItemStackComponent() {}
}
