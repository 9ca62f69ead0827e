// Stand-in for AE2's appeng.api.stacks.AEKeyType: a kind of key (items, fluids, ...), its units and codecs.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public abstract class AEKeyType {
    private final ResourceLocation id;

    protected AEKeyType(ResourceLocation id) {
        this.id = id;
    }

    public static AEKeyType items() {
        return AEItemKeys.INSTANCE;
    }

    public static AEKeyType fluids() {
        return AEFluidKeys.INSTANCE;
    }

    public static @Nullable AEKeyType fromRawId(int id) {
        return AEKeyTypes.fromRawId(id);
    }

    public final ResourceLocation getId() {
        return id;
    }

    public final byte getRawId() {
        return (byte) AEKeyTypes.getRawId(this);
    }

    public int getAmountPerOperation() {
        return 1;
    }

    public int getAmountPerByte() {
        return 8;
    }

    public int getAmountPerUnit() {
        return 1;
    }

    public @Nullable String getUnitSymbol() {
        return null;
    }

    /** The amount in this type's units, exactly (e.g. "1.5 B" for 1500 of a fluid); every format shows it in full. */
    public String formatAmount(long amount, AmountFormat format) {
        // The format argument is ignored, unlike AE2, where SLOT shortens large amounts to fit a
        // slot; dividing by 1 or 1000 always terminates, so the exact division cannot throw.
        String units = java.math.BigDecimal.valueOf(amount).divide(java.math.BigDecimal.valueOf(getAmountPerUnit()))
                .stripTrailingZeros().toPlainString();
        return getUnitSymbol() == null ? units : units + " " + getUnitSymbol();
    }

    public abstract @Nullable AEKey readFromPacket(RegistryFriendlyByteBuf input);

    public abstract @Nullable AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag);

    @Override
    public String toString() {
        return id.toString();
    }
}
