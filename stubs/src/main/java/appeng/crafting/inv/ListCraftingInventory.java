// Stand-in for AE2's appeng.crafting.inv.ListCraftingInventory: a crafting CPU's stock, a KeyCounter that tells a
// listener about each change, finds stored keys of a template's family and saves to NBT.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

public class ListCraftingInventory implements ICraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final ChangeListener listener;

    public ListCraftingInventory(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        if (mode == Actionable.MODULATE) {
            list.add(what, amount);
            listener.onChange(what);
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        long extracted = Math.min(list.get(what), amount);
        if (mode == Actionable.MODULATE) {
            list.remove(what, extracted);
            if (list.get(what) <= 0) list.remove(what);
            listener.onChange(what);
        }
        return extracted;
    }

    /** The stored keys that equal {@code what} when all its variant data is ignored. */
    @Override
    public Collection<AEKey> findFuzzyTemplates(AEKey what) {
        List<AEKey> found = new ArrayList<>();
        for (AEKey key : list.keySet()) if (key.fuzzyEquals(what, FuzzyMode.IGNORE_ALL)) found.add(key);
        return found;
    }

    public void clear() {
        for (AEKey key : list.keySet().toArray(AEKey[]::new)) {
            list.remove(key);
            listener.onChange(key);
        }
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public ListTag writeToNBT(HolderLookup.Provider registries) {
        ListTag tag = new ListTag();
        for (var entry : list) tag.add(GenericStack.writeTag(registries, new GenericStack(entry.getKey(), entry.getLongValue())));
        return tag;
    }

    public void readFromNBT(@Nullable ListTag data, HolderLookup.Provider registries) {
        list.clear();
        if (data == null) return;
        for (int i = 0; i < data.size(); i++) {
            GenericStack stack = GenericStack.readTag(registries, data.getCompound(i));
            if (stack != null) insert(stack.what(), stack.amount(), Actionable.MODULATE);
        }
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChange(AEKey what);
    }
}
