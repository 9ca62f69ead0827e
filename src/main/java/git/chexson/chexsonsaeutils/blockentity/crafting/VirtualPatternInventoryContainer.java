package git.chexson.chexsonsaeutils.blockentity.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * The host's pattern slots as automation sees them: one pattern a slot, and only encoded patterns
 * the assembler can craft go in. Every change goes through the host, which persists it and owes
 * the grid a provider update.
 */
final class VirtualPatternInventoryContainer {
    private final AbstractExtremeAssemblerHostBlockEntity host;

    VirtualPatternInventoryContainer(AbstractExtremeAssemblerHostBlockEntity host) {
        this.host = host;
    }

    int getContainerSize() {
        return this.host.getTotalPatternSlots();
    }

    ItemStack getItem(int slot) {
        return this.host.getPatternAt(slot);
    }

    /** Whether the stack is a pattern the host takes, wherever it goes. */
    boolean isValidPattern(ItemStack stack) {
        return this.host.isSupportedEncodedPattern(stack);
    }

    /** Whether the stack can go into the slot now: the slot is empty and the stack is a supported pattern. */
    boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < getContainerSize() && getItem(slot).isEmpty() && isValidPattern(stack);
    }

    /** Puts one of the stack into the slot. */
    void setItem(int slot, ItemStack stack) {
        this.host.setPatternAt(slot, stack);
    }

    /** Takes the slot's pattern out; empty when the slot holds none. */
    ItemStack removeItem(int slot) {
        ItemStack stored = getItem(slot);
        if (!stored.isEmpty()) {
            this.host.setPatternAt(slot, ItemStack.EMPTY);
        }
        return stored;
    }
}
