// Stand-in for AE2's appeng.api.stacks.AEFluidKey: a fluid, counted in millibuckets (1000 a bucket).
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    public static final int AMOUNT_BUCKET = 1000;

    private final Fluid fluid;

    private AEFluidKey(Fluid fluid) {
        this.fluid = fluid;
    }

    public static AEFluidKey of(Fluid fluid) {
        if (fluid == null || fluid == Fluids.EMPTY) throw new IllegalArgumentException("Fluid must not be empty");
        return new AEFluidKey(fluid);
    }

    /** The stack's fluid; the stand-in's fluid stacks carry no components. Empty stacks give null. */
    public static @Nullable AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : of(stack.getFluid());
    }

    public static @Nullable AEFluidKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null || !BuiltInRegistries.FLUID.containsKey(id) ? null : of(BuiltInRegistries.FLUID.get(id));
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.fluids();
    }

    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", getId().toString());
        return tag;
    }

    @Override
    public Object getPrimaryKey() {
        return fluid;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(fluid);
    }

    @Override
    public void writeToPacket(RegistryFriendlyByteBuf data) {
        data.writeResourceLocation(getId());
    }

    @Override
    protected Component computeDisplayName() {
        return Component.translatable(fluid.getDescriptionId());
    }

    @Override
    public boolean equals(Object o) {
        // Keys are equal by fluid alone in this stub, unlike AE2, whose fluid keys also compare
        // the fluid's data components.
        return o instanceof AEFluidKey other && other.fluid == fluid;
    }

    @Override
    public int hashCode() {
        return fluid.hashCode();
    }

    @Override
    public String toString() {
        return getId().toString();
    }
}
