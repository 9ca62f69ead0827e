// Stand-in for AE2's appeng.api.stacks.AEKey: an immutable, comparable-by-value resource key.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public abstract class AEKey {
    public static final String TYPE_FIELD = "#t";
    public static final StreamCodec<RegistryFriendlyByteBuf, AEKey> STREAM_CODEC = StreamCodec.of(AEKey::writeKey, AEKey::readKey);
    /** Keys as their generic tag; items and fluids live in built-in registries, so no lookup context is needed. */
    public static final Codec<AEKey> CODEC = CompoundTag.CODEC.comapFlatMap(tag -> {
        AEKey key = fromTagGeneric(RegistryAccess.BUILT_IN, tag);
        return key == null ? DataResult.error(() -> "Unknown key " + tag) : DataResult.success(key);
    }, key -> key.toTagGeneric(RegistryAccess.BUILT_IN));

    public abstract AEKeyType getType();

    public abstract CompoundTag toTag(HolderLookup.Provider registries);

    public abstract Object getPrimaryKey();

    public abstract ResourceLocation getId();

    public abstract void writeToPacket(RegistryFriendlyByteBuf data);

    protected abstract Component computeDisplayName();

    public Component getDisplayName() {
        return computeDisplayName();
    }

    /** The amount in this key's units, exactly (e.g. "1.5 B" for 1500 of a fluid); every format shows it in full. */
    public String formatAmount(long amount, AmountFormat format) {
        return getType().formatAmount(amount, format);
    }

    public String getModId() {
        return getId().getNamespace();
    }

    public final int getAmountPerUnit() {
        return getType().getAmountPerUnit();
    }

    public final @Nullable String getUnitSymbol() {
        return getType().getUnitSymbol();
    }

    public final int getAmountPerByte() {
        return getType().getAmountPerByte();
    }

    public final int getAmountPerOperation() {
        return getType().getAmountPerOperation();
    }

    public int getFuzzySearchValue() {
        return 0;
    }

    /** Keys match fuzzily when they share a primary key; the stand-in has no durability to compare. */
    public final boolean fuzzyEquals(AEKey other, FuzzyMode fuzzyMode) {
        return other != null && other.getPrimaryKey() == getPrimaryKey();
    }

    /** The item that shows the key in a slot: an item key shows as its item; other keys are wrapped in AE2's own item. */
    public net.minecraft.world.item.ItemStack wrapForDisplayOrFilter() {
        if (this instanceof AEItemKey item) return item.toStack();
        return appeng.items.misc.WrappedGenericStack.wrap(this, 0);
    }

    public final boolean matches(@Nullable GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    public final CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        CompoundTag tag = toTag(registries);
        tag.putString(TYPE_FIELD, getType().getId().toString());
        return tag;
    }

    public static @Nullable AEKey fromTagGeneric(HolderLookup.Provider registries, CompoundTag tag) {
        AEKeyType type = AEKeyTypes.get(ResourceLocation.parse(tag.getString(TYPE_FIELD).isEmpty() ? "ae2:i" : tag.getString(TYPE_FIELD)));
        return type == null ? null : type.loadKeyFromTag(registries, tag);
    }

    public static void writeKey(RegistryFriendlyByteBuf data, AEKey key) {
        data.writeByte(key.getType().getRawId());
        key.writeToPacket(data);
    }

    public static AEKey readKey(RegistryFriendlyByteBuf data) {
        int raw = data.readByte();
        AEKeyType type = AEKeyType.fromRawId(raw);
        if (type == null) throw new IllegalArgumentException("Unknown key type id " + raw);
        AEKey key = type.readFromPacket(data);
        if (key == null) throw new IllegalArgumentException("Unknown " + type + " key in packet");
        return key;
    }
}
