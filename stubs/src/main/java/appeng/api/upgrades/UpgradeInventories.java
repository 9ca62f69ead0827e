// Stand-in for AE2's appeng.api.upgrades.UpgradeInventories: upgrade slots of a machine, one card a slot, that tell
// the machine when they change. Which cards fit which machine is not modelled: a slot takes any item.
package appeng.api.upgrades;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.world.level.ItemLike;

public final class UpgradeInventories {
    private UpgradeInventories() {}

    public static IUpgradeInventory forMachine(ItemLike machineType, int maxUpgrades, MachineUpgradesChanged changeCallback) {
        return new MachineUpgradeInventory(maxUpgrades, changeCallback);
    }

    @FunctionalInterface
    public interface MachineUpgradesChanged {
        void onUpgradesChanged();
    }

    private static final class MachineUpgradeInventory extends AppEngInternalInventory implements IUpgradeInventory {
        MachineUpgradeInventory(int size, MachineUpgradesChanged changeCallback) {
            super(new InternalInventoryHost() {
                @Override
                public void saveChangedInventory(AppEngInternalInventory inv) {
                }

                @Override
                public void onChangeInventory(AppEngInternalInventory inv, int slot) {
                    changeCallback.onUpgradesChanged();
                }
            }, size, 1);
        }
    }
}
