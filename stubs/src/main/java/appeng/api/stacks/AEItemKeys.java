// Stand-in for AE2's appeng.api.stacks.AEItemKeys: the item key type.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class AEItemKeys extends AEKeyType {
    static final AEItemKeys INSTANCE = new AEItemKeys();

    private AEItemKeys() {
        super(ResourceLocation.fromNamespaceAndPath("ae2", "i"));
    }

    @Override
    public AEKey readFromPacket(RegistryFriendlyByteBuf input) {
        return AEItemKey.fromPacket(input);
    }

    @Override
    public AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        return AEItemKey.fromTag(registries, tag);
    }
}
