// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: the stacks of a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class CraftingInput implements RecipeInput {
    private final List<ItemStack> items;

    private CraftingInput(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    /**
     * Takes no width or height, unlike the game's factory.
     */
    public static CraftingInput of(List<ItemStack> items) {
        return new CraftingInput(items);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
