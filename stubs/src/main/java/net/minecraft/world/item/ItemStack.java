// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and its components; matches and
// isSameItemSameComponents compare stacks by value.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Item id, count, then each synchronised component by its registry id; empty stacks refused. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                encode(buf, stack);
            },
            buf -> {
                ItemStack stack = decode(buf);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });
    /** The saved form ({"id", "count", "components"}); empty stacks refused. */
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.comapFlatMap(tag -> {
        // Counts above 99 are kept here, though the game's codec accepts only 1 to 99; a count of
        // 0 or less fails as an empty stack, as in the game.
        ItemStack stack = parseOptional(RegistryAccess.BUILT_IN, tag);
        return stack.isEmpty() ? DataResult.error(() -> "Not an item stack: " + tag) : DataResult.success(stack);
    }, stack -> (CompoundTag) stack.save(RegistryAccess.BUILT_IN));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::encode, ItemStack::decode);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? Items.AIR : item.asItem(), count, new HashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public Holder<Item> getItemHolder() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        return new Holder<>() {
            @Override
            public Optional<ResourceKey<Item>> unwrapKey() {
                return id == null ? Optional.empty() : Optional.of(ResourceKey.create(Registries.ITEM, id));
            }
        };
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Reads the item's default, so a max stack size component on the stack is ignored, unlike
        // the game, which reads that component from the stack.
        return item.getDefaultMaxStackSize();
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /** The stack's components; the stand-in items have no default components, so these are all of them. */
    public DataComponentMap getComponents() {
        return DataComponentMap.of(components);
    }

    /** The components this stack carries, for keys that compare stacks by value. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        return Map.copyOf(components);
    }

    public Component getHoverName() {
        // Ignores any custom name component, which the game shows in place of the item's name.
        return item.getName(this);
    }

    /** The stack's name, then the lines its item adds; NeoForge's ItemTooltipEvent lets listeners change them. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player,
            TooltipFlag flag) {
        // The game also adds lines for components and, in advanced mode, the item id; here the
        // flag only passes on to the item and the event.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        item.appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    public String getDescriptionId() {
        return item.getDescriptionId(this);
    }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return item.getTooltipImage(this);
    }

    /** The attribute modifiers the stack gives in the slot; the stand-in's items give none. */
    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot, java.util.function.BiConsumer<
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /**
     * Writes item and component types as resource locations and only the set components, while the
     * game writes numeric registry ids and a component patch, so these bytes differ from the
     * game's.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        var synced = stack.components.entrySet().stream().filter(entry -> entry.getKey().streamCodec() != null).toList();
        buf.writeVarInt(synced.size());
        for (var entry : synced) {
            buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()));
            encodeComponent(buf, entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void encodeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    private static ItemStack decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
        for (int i = buf.readVarInt(); i > 0; i--) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buf.readResourceLocation());
            if (type == null || type.streamCodec() == null) throw new IllegalArgumentException("Unknown synchronised component");
            stack.components.put(type, type.streamCodec().decode(buf));
        }
        return stack;
    }

    /** Saves each persistent component under its registry id; transient ones are not saved, as in the game. */
    public static CompoundTag writeComponents(HolderLookup.Provider registries, ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        stack.components.forEach((type, value) -> {
            if (type.codec() != null) tag.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encodeSaved(type, value));
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encodeSaved(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow();
    }

    public static void readComponents(HolderLookup.Provider registries, CompoundTag tag, ItemStack stack) {
        for (String key : tag.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type != null && type.codec() != null) {
                type.codec().parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(value -> stack.components.put(type, value));
            }
        }
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = writeComponents(registries, this);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        readComponents(registries, tag.getCompound("components"), stack);
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
