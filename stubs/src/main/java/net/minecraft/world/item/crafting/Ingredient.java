// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a test on item stacks.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toList());
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).map(ItemStack::copy).toList());
    }

    public ItemStack[] getItems() {
        return items.stream().map(ItemStack::copy).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Matches by item, as a plain ingredient does. */
    @Override
    public boolean test(ItemStack stack) {
        return stack != null && items.stream().anyMatch(item -> item.getItem() == stack.getItem());
    }
}
