// Stand-in for AE2's appeng.api.upgrades.IUpgradeInventory: a machine's upgrade card slots, saved under a name.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IUpgradeInventory extends InternalInventory {
    void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries);

    void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries);
}
