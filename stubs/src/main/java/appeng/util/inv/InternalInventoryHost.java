// Stand-in for AE2's appeng.util.inv.InternalInventoryHost: told when an owned inventory changes.
package appeng.util.inv;

public interface InternalInventoryHost {
    void saveChangedInventory(AppEngInternalInventory inv);

    void onChangeInventory(AppEngInternalInventory inv, int slot);

    default boolean isClientSide() {
        return false;
    }
}
