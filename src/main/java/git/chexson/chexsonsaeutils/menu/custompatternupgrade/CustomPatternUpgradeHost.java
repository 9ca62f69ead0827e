/*
 * Holds a one-slot AE internal inventory that accepts only stacks passing the ExtendedAE
 * pattern-provider check, together with the pattern-provider logic host it was built for. Content
 * changes are forwarded to an optional handler that a menu registers through
 * setInventoryChangedHandler; until one is set, changes are ignored.
 */
package git.chexson.chexsonsaeutils.menu.custompatternupgrade;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;
import git.chexson.chexsonsaeutils.integration.extendedae.ExtendedAeCompat;

import net.minecraft.world.item.ItemStack;

public class CustomPatternUpgradeHost implements InternalInventoryHost {
    private final AppEngInternalInventory inventory = new AppEngInternalInventory(this, 1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A slot limit of zero rejects every stack before the ExtendedAE check is reached.
            if (getSlotLimit(slot) == 0) {
                return false;
            }
            return ExtendedAeCompat.isExPatternProvider(stack);
        }
    };

    private final CustomPatternProviderLogicHost pageHolder;
    private CustomPatternUpgradeMenu.InventoryChangedHandler invChangeHandler;

    public CustomPatternUpgradeHost(CustomPatternProviderLogicHost pageHolder) {
        this.pageHolder = pageHolder;
    }

    public AppEngInternalInventory getInventory() {
        return inventory;
    }

    public CustomPatternProviderLogicHost getPageHolder() {
        return pageHolder;
    }

    public void setInventoryChangedHandler(CustomPatternUpgradeMenu.InventoryChangedHandler handler) {
        invChangeHandler = handler;
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inv) {
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inv, int slot) {
        // The handler is null until a menu registers one, so changes made before that are dropped.
        if (invChangeHandler != null) {
            invChangeHandler.handleChange(inv, slot);
        }
    }

    /**
     * Reports the server side unconditionally, with no check of the actual side.
     */
    @Override
    public boolean isClientSide() {
        return false;
    }
}
