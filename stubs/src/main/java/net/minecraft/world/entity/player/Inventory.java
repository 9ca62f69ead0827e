// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 slots (a container that menus
// show as slots) and the selected one.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** Takes the slot's stack out, leaving the slot empty. */
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }

    /** The inventory's tick: items act while carried; the stand-in's items do nothing then. */
    public void tick() {
    }

    @Override
    public void setChanged() {
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    /** Puts the stack in the first empty slot; false when none is free. */
    public boolean add(ItemStack stack) {
        int free = -1;
        for (int slot = 0; slot < items.size() && free < 0; slot++) if (items.get(slot).isEmpty()) free = slot;
        if (free < 0) return false;
        items.set(free, stack.copy());
        stack.setCount(0);
        return true;
    }

    /** Puts the stack back in the inventory; without room it drops at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && player.level() != null) {
            var at = player.position();
            player.level().addFreshEntity(new ItemEntity(player.level(), at.x, at.y, at.z, stack.copy()));
            stack.setCount(0);
        }
    }
}
