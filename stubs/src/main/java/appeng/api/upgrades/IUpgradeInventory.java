// Stand-in for AE2's appeng.api.upgrades.IUpgradeInventory: a machine's upgrade card slots, which count the cards
// installed and are saved under a name.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory {
    int getInstalledUpgrades(ItemLike upgradeCard);

    default boolean isInstalled(ItemLike upgradeCard) {
        return getInstalledUpgrades(upgradeCard) > 0;
    }

    void readFromNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);

    void writeToNBT(CompoundTag data, String subtag, HolderLookup.Provider registries);
}
