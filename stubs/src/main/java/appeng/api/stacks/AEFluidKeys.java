// Stand-in for AE2's appeng.api.stacks.AEFluidKeys: the fluid key type, in millibuckets.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class AEFluidKeys extends AEKeyType {
    static final AEFluidKeys INSTANCE = new AEFluidKeys();

    private AEFluidKeys() {
        super(ResourceLocation.fromNamespaceAndPath("ae2", "f"));
    }

    @Override
    public int getAmountPerOperation() {
        return 125;
    }

    @Override
    public int getAmountPerByte() {
        return 8 * AEFluidKey.AMOUNT_BUCKET;
    }

    @Override
    public int getAmountPerUnit() {
        return AEFluidKey.AMOUNT_BUCKET;
    }

    @Override
    public String getUnitSymbol() {
        return "B";
    }

    @Override
    public AEKey readFromPacket(RegistryFriendlyByteBuf input) {
        ResourceLocation id = input.readResourceLocation();
        return BuiltInRegistries.FLUID.containsKey(id) ? AEFluidKey.of(BuiltInRegistries.FLUID.get(id)) : null;
    }

    @Override
    public AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        return AEFluidKey.fromTag(registries, tag);
    }
}
