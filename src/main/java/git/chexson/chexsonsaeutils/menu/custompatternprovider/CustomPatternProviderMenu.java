package git.chexson.chexsonsaeutils.menu.custompatternprovider;

import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderHost;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderState;

import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/**
 * The custom pattern provider's menu, opened from the block or the part: the provider's pattern slots, its upgrade
 * slots and the player's inventory, and its page count, which goes to the client, whose screen pages through the
 * pattern slots 36 at a time and shows the slots of its page only.
 */
public class CustomPatternProviderMenu extends AEBaseMenu {
    public static final MenuType<CustomPatternProviderMenu> TYPE =
            MenuTypeBuilder.create(CustomPatternProviderMenu::new, CustomPatternProviderHost.class)
                    .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:custom_pattern_provider"));

    private final CustomPatternProviderHost host;
    private IntSupplier shownPage = () -> 0;
    @GuiSync(0)
    public int pages = 1;

    public CustomPatternProviderMenu(int id, Inventory playerInventory, CustomPatternProviderHost host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
        var patterns = host.getLogic().getPatternInv();
        for (int slot = 0; slot < patterns.size(); slot++) {
            int page = slot / CustomPatternProviderState.PATTERN_SLOTS_PER_PAGE;
            addSlot(new AppEngSlot(patterns, slot) {
                @Override
                public boolean isSlotEnabled() {
                    return isServerSide() || page == shownPage.getAsInt();
                }
            }, SlotSemantics.ENCODED_PATTERN);
        }
        for (int slot = 0; slot < host.getUpgrades().size(); slot++) {
            addSlot(new AppEngSlot(host.getUpgrades(), slot), SlotSemantics.UPGRADE);
        }
        createPlayerInventorySlots(playerInventory);
    }

    /** On the client: the page the screen shows, whose pattern slots alone are shown. */
    public void setShownPage(IntSupplier shownPage) {
        this.shownPage = shownPage;
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            pages = host.getPages();
        }
        super.broadcastChanges();
    }

    public int getPages() {
        return pages;
    }
}
