// Stand-in for AE2's appeng.util.ConfigInventory: a row of config slots, each holding a key (with an amount in the
// "stacks" kind, none in the "types" kind), limited to the key types it supports; each change is told to its listener,
// and the slots are saved under a child tag.
package appeng.util;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ConfigInventory {
    private final GenericStack[] stacks;
    private final boolean typesOnly;
    private final List<AEKeyType> supportedTypes;
    private final @Nullable Runnable listener;

    private ConfigInventory(int size, boolean typesOnly, List<AEKeyType> supportedTypes, @Nullable Runnable listener) {
        this.stacks = new GenericStack[size];
        this.typesOnly = typesOnly;
        this.supportedTypes = supportedTypes;
        this.listener = listener;
    }

    /** Slots holding keys with amounts. */
    public static Builder configStacks(int size) {
        return new Builder(size, false);
    }

    /** Slots holding keys only; their amounts are kept at zero. */
    public static Builder configTypes(int size) {
        return new Builder(size, true);
    }

    public int size() {
        return stacks.length;
    }

    public @Nullable GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public @Nullable AEKey getKey(int slot) {
        return stacks[slot] == null ? null : stacks[slot].what();
    }

    public long getAmount(int slot) {
        return stacks[slot] == null ? 0 : stacks[slot].amount();
    }

    public boolean isSupported(AEKey key) {
        return supportedTypes.isEmpty() || supportedTypes.contains(key.getType());
    }

    /** Puts the stack in the slot; a key of an unsupported type is refused and leaves the slot as it was. */
    public void setStack(int slot, @Nullable GenericStack stack) {
        if (stack != null && !isSupported(stack.what())) return;
        stacks[slot] = stack == null ? null : typesOnly ? new GenericStack(stack.what(), 0) : stack;
        if (listener != null) listener.run();
    }

    /** The most a slot holds of the key: one stack of an item; otherwise no limit. */
    public long getMaxAmount(AEKey key) {
        return key instanceof AEItemKey item ? item.getMaxStackSize() : Long.MAX_VALUE;
    }

    /** The slots as item slots for a menu: an item key shows as its item, one when the slot holds no amount. */
    public InternalInventory createMenuWrapper() {
        return new InternalInventory() {
            @Override
            public int size() {
                return stacks.length;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                GenericStack stack = stacks[slot];
                if (stack == null) return ItemStack.EMPTY;
                ItemStack shown = stack.what().wrapForDisplayOrFilter();
                return shown.copyWithCount((int) Math.max(1, Math.min(stack.amount(), shown.getMaxStackSize())));
            }

            @Override
            public void setItemDirect(int slot, ItemStack stack) {
                setStack(slot, stack.isEmpty() ? null : GenericStack.fromItemStack(stack));
            }
        };
    }

    public void writeToChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) list.add(GenericStack.writeTag(registries, stack));
        tag.put(name, list);
    }

    public void readFromChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = tag.getList(name, 10);
        for (int slot = 0; slot < stacks.length; slot++) {
            setStack(slot, slot < list.size() ? GenericStack.readTag(registries, list.getCompound(slot)) : null);
        }
    }

    public static final class Builder {
        private final int size;
        private final boolean typesOnly;
        private final List<AEKeyType> supportedTypes = new ArrayList<>();
        private @Nullable Runnable listener;

        private Builder(int size, boolean typesOnly) {
            this.size = size;
            this.typesOnly = typesOnly;
        }

        public Builder supportedType(AEKeyType type) {
            supportedTypes.add(type);
            return this;
        }

        public Builder changeListener(Runnable listener) {
            this.listener = listener;
            return this;
        }

        public ConfigInventory build() {
            return new ConfigInventory(size, typesOnly, List.copyOf(supportedTypes), listener);
        }
    }
}
