// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a test on item stacks, written in data as
// {"item": id} or a list of those (the stand-in has no item tags).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = ItemStack.STREAM_CODEC
            .apply(ByteBufCodecs.list()).map(stacks -> new Ingredient(List.copyOf(stacks)), ingredient -> ingredient.items);
    public static final Codec<Ingredient> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, Ingredient ingredient) {
            List<T> values = ingredient.items.stream().map(stack -> ops.createMap(Map.of("item",
                    ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())))).toList();
            return DataResult.success(values.size() == 1 ? values.getFirst() : ops.createList(values));
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<Ingredient> decode(DynamicOps<T> ops, T input) {
            List<T> values = ops.getList(input).result().orElse(List.of(input));
            List<ItemStack> items = new ArrayList<>();
            for (T value : values) {
                T item = ops.getMap(value).result().map(map -> map.get("item")).orElse(null);
                ResourceLocation id = item == null ? null : ops.getStringValue(item).result().map(ResourceLocation::tryParse).orElse(null);
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown ingredient " + value);
                items.add(new ItemStack(BuiltInRegistries.ITEM.get(id)));
            }
            return DataResult.success(new Ingredient(List.copyOf(items)));
        }
    });

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toList());
    }

    public ItemStack[] getItems() {
        // Gives fresh copies on each call; the game's returns its own cached array.
        return items.stream().map(ItemStack::copy).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Matches by item, as a plain ingredient does. */
    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here, while the game's matches an empty stack.
        return stack != null && items.stream().anyMatch(item -> item.getItem() == stack.getItem());
    }
}
