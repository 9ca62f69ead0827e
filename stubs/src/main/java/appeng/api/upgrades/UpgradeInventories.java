// Stand-in for AE2's appeng.api.upgrades.UpgradeInventories: makes the upgrade slots of a machine; each slot holds one
// card and each change is told to the machine. A machine takes only the cards registered for it in Upgrades, each
// while fewer than its registered count are installed.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class UpgradeInventories {
    private UpgradeInventories() {}

    public static IUpgradeInventory forMachine(ItemLike machineType, int maxUpgrades, MachineUpgradesChanged changeCallback) {
        return new MachineUpgradeInventory(machineType, maxUpgrades, changeCallback);
    }

    @FunctionalInterface
    public interface MachineUpgradesChanged {
        void onUpgradesChanged();
    }

    private static final class MachineUpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
        private final ItemLike machineType;

        MachineUpgradeInventory(ItemLike machineType, int slots, MachineUpgradesChanged changeCallback) {
            super(new InternalInventoryHost() {
                @Override
                public void saveChangedInventory(AppEngInternalInventory inv) {
                }

                @Override
                public void onChangeInventory(AppEngInternalInventory inv, int slot) {
                    changeCallback.onUpgradesChanged();
                }
            }, slots, 1);
            this.machineType = machineType;
            setFilter(new IAEItemFilter() {
                @Override
                public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
                    return getInstalledUpgrades(stack.getItem()) < getMaxInstalled(stack.getItem());
                }
            });
        }

        @Override
        public int getInstalledUpgrades(ItemLike upgradeCard) {
            int count = 0;
            for (int slot = 0; slot < size(); slot++) {
                ItemStack stack = getStackInSlot(slot);
                if (!stack.isEmpty() && stack.getItem() == upgradeCard.asItem()) count += stack.getCount();
            }
            return count;
        }

        private int getMaxInstalled(ItemLike upgradeCard) {
            return Upgrades.getMaxInstallable(upgradeCard, machineType);
        }
    }
}
