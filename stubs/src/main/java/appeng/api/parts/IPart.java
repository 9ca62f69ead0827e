// Stand-in for AE2's appeng.api.parts.IPart: something attached to one side of a cable bus.
package appeng.api.parts;

import appeng.api.networking.IGridNode;
import appeng.util.SettingsFrom;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public interface IPart {
    IPartItem<?> getPartItem();

    void setPartHostInfo(@Nullable Direction side, IPartHost host, BlockEntity blockEntity);

    void addToWorld();

    void removeFromWorld();

    @Nullable IGridNode getGridNode();

    /** A player used the part with an empty hand; true when the part reacted. */
    default boolean onUseWithoutItem(Player player, Vec3 pos) {
        return false;
    }

    default void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
    }

    default void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
    }

    /** What the part drops besides its own item when it is broken. */
    default void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
    }

    /** Empties what the part holds, once its drops are taken. */
    default void clearContent() {
    }

    /** Settings the part writes to a memory card or to its item when it is dismantled. */
    default void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder) {
    }

    default void importSettings(SettingsFrom mode, DataComponentMap input, @Nullable Player player) {
    }

    /** The redstone signal the part gives the block it faces; 0 for parts that emit none. */
    default int isProvidingWeakPower() {
        return 0;
    }

    default IPartModel getStaticModels() {
        return new IPartModel() {};
    }
}
