// Stand-in for AE2's appeng.api.stacks.GenericStack: a key with an amount.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    public GenericStack {
        Objects.requireNonNull(what, "what");
    }

    public static @Nullable GenericStack fromItemStack(ItemStack stack) {
        AEItemKey key = AEItemKey.of(stack);
        return key == null ? null : new GenericStack(key, stack.getCount());
    }

    public static @Nullable GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return null;
        AEKey key = AEKey.fromTagGeneric(registries, tag);
        return key == null ? null : new GenericStack(key, tag.getLong("#"));
    }

    public static CompoundTag writeTag(HolderLookup.Provider registries, @Nullable GenericStack stack) {
        if (stack == null) return new CompoundTag();
        CompoundTag tag = stack.what.toTagGeneric(registries);
        tag.putLong("#", stack.amount);
        return tag;
    }
}
