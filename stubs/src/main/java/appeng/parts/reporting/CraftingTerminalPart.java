// Stand-in for AE2's appeng.parts.reporting.CraftingTerminalPart: the crafting terminal part and its 3x3 crafting grid.
package appeng.parts.reporting;

import appeng.api.inventories.InternalInventory;
import appeng.api.parts.IPartItem;
import appeng.api.parts.IPartModel;
import appeng.menu.me.items.CraftingTermMenu;
import appeng.parts.PartModel;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public class CraftingTerminalPart extends AbstractTerminalPart {
    protected static final ResourceLocation MODEL_BASE = ResourceLocation.parse("ae2:part/display_base");
    private static final IPartModel MODELS_OFF = new PartModel(MODEL_BASE, ResourceLocation.parse("ae2:part/crafting_terminal_off"), MODEL_STATUS_OFF);
    private static final IPartModel MODELS_ON = new PartModel(MODEL_BASE, ResourceLocation.parse("ae2:part/crafting_terminal_on"), MODEL_STATUS_ON);
    private static final IPartModel MODELS_HAS_CHANNEL = new PartModel(MODEL_BASE, ResourceLocation.parse("ae2:part/crafting_terminal_on"), MODEL_STATUS_HAS_CHANNEL);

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

    @Override
    public IPartModel getStaticModels() {
        return selectModel(MODELS_OFF, MODELS_ON, MODELS_HAS_CHANNEL);
    }
}
