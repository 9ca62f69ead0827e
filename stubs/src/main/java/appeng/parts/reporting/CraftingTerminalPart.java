// Stand-in for AE2's appeng.parts.reporting.CraftingTerminalPart: the crafting terminal part and its 3x3 crafting grid.
package appeng.parts.reporting;

import appeng.api.inventories.InternalInventory;
import appeng.api.parts.IPartItem;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public class CraftingTerminalPart extends AbstractTerminalPart {
    protected static final ResourceLocation MODEL_BASE = ResourceLocation.parse("ae2:part/display_base");

    /**
     * Changes to this grid reach no one, and the grid is neither saved nor dropped; AE2's part
     * saves it under "craftingGrid" and drops its items.
     */
    private final AppEngInternalInventory craftingGrid = new AppEngInternalInventory(new InternalInventoryHost() {
        @Override
        public void saveChangedInventory(AppEngInternalInventory inv) {
        }

        @Override
        public void onChangeInventory(AppEngInternalInventory inv, int slot) {
        }
    }, 9, 64);

    public CraftingTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    public InternalInventory getCraftingGrid() {
        return craftingGrid;
    }

    @Override
    public MenuType<?> getMenuType(Player player) {
        return CraftingTermMenu.TYPE;
    }
}
