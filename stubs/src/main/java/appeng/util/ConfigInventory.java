// Stand-in for AE2's appeng.util.ConfigInventory: a row of configured keys (filters), saved under a child tag, with a
// listener told of each change; a menu sees it as item slots showing the configured items.
package appeng.util;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ConfigInventory {
    private final @Nullable AEKey[] keys;
    private final Runnable listener;

    private ConfigInventory(int size, Runnable listener) {
        this.keys = new AEKey[size];
        this.listener = listener;
    }

    public static Builder configStacks(int size) {
        return new Builder(size);
    }

    public int size() {
        return keys.length;
    }

    public @Nullable AEKey getKey(int slot) {
        return keys[slot];
    }

    private void setKey(int slot, @Nullable AEKey key) {
        if (java.util.Objects.equals(keys[slot], key)) return;
        keys[slot] = key;
        listener.run();
    }

    public void writeToChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (AEKey key : keys) list.add(key == null ? new CompoundTag() : key.toTagGeneric(registries));
        tag.put(name, list);
    }

    public void readFromChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = tag.getList(name, Tag.TAG_COMPOUND);
        for (int slot = 0; slot < keys.length; slot++) {
            CompoundTag entry = slot < list.size() ? list.getCompound(slot) : new CompoundTag();
            setKey(slot, entry.isEmpty() ? null : AEKey.fromTagGeneric(registries, entry));
        }
    }

    /** The slots as a menu shows them: an item key as its item, anything else as empty. */
    public InternalInventory createMenuWrapper() {
        return new InternalInventory() {
            @Override
            public int size() {
                return keys.length;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return keys[slot] instanceof AEItemKey item ? item.toStack() : ItemStack.EMPTY;
            }

            @Override
            public void setItemDirect(int slot, ItemStack stack) {
                setKey(slot, stack.isEmpty() ? null : AEItemKey.of(stack));
            }
        };
    }

    public static final class Builder {
        private final int size;
        private Runnable listener = () -> {};

        private Builder(int size) {
            this.size = size;
        }

        public Builder changeListener(Runnable listener) {
            this.listener = listener;
            return this;
        }

        public ConfigInventory build() {
            return new ConfigInventory(size, listener);
        }
    }
}
