// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    /** The stack the player holds on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** The menu closes: what the player holds on the cursor goes back to their inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * A click on a slot: a shift-click moves the slot's stack; a left click on a slot over a container picks its stack
     * up, puts the carried one down, adds the carried stack to a like one up to a full stack, or swaps the two.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP && button == 0 && slot.container != null) {
            ItemStack held = slot.getItem();
            if (!carried.isEmpty() && ItemStack.isSameItemSameComponents(held, carried)) {
                int moved = Math.min(carried.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                carried.shrink(moved);
                slot.set(held);
            } else {
                slot.set(carried);
                carried = held;
            }
        }
    }

    /** Moves the slot's stack elsewhere in the menu; the stand-in moves nothing. */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public void broadcastChanges() {
    }
}
