// Stand-in for AE2's appeng.api.stacks.AEItemKey: an item with its components, compared by value.
package appeng.api.stacks;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    private final Item item;
    private final Map<DataComponentType<?>, Object> components;
    private final ItemStack readOnlyStack;
    private final int hashCode;

    private AEItemKey(Item item, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.components = components;
        ItemStack stack = new ItemStack(item);
        components.forEach((type, value) -> setUnchecked(stack, type, value));
        this.readOnlyStack = stack;
        this.hashCode = Objects.hash(item, components);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(ItemStack stack, DataComponentType<T> type, Object value) {
        stack.set(type, (T) value);
    }

    public static @Nullable AEItemKey of(ItemLike item) {
        Item resolved = item == null ? Items.AIR : item.asItem();
        return resolved == Items.AIR ? null : new AEItemKey(resolved, Map.of());
    }

    public static @Nullable AEItemKey of(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEItemKey(stack.getItem(), stack.getComponentsPatch());
    }

    public static @Nullable AEItemKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        ItemStack.readComponents(registries, tag.getCompound("components"), stack);
        return of(stack);
    }

    public static AEItemKey fromPacket(RegistryFriendlyByteBuf data) {
        return of(ItemStack.STREAM_CODEC.decode(data));
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        CompoundTag saved = ItemStack.writeComponents(registries, readOnlyStack);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    @Override
    public Object getPrimaryKey() {
        return item;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf data) {
        ItemStack.STREAM_CODEC.encode(data, readOnlyStack);
    }

    @Override
    protected Component computeDisplayName() {
        return readOnlyStack.getHoverName();
    }

    public Item getItem() {
        return item;
    }

    public <T> @Nullable T get(DataComponentType<T> type) {
        return readOnlyStack.get(type);
    }

    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == item && stack.getComponentsPatch().equals(components);
    }

    public ItemStack getReadOnlyStack() {
        return readOnlyStack;
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return readOnlyStack.copyWithCount(count);
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AEItemKey other && other.item == item && other.hashCode == hashCode
                && other.components.equals(components);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return components.isEmpty() ? getId().toString() : getId() + components.toString();
    }
}
