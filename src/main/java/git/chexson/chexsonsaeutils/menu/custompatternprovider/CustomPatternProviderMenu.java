package git.chexson.chexsonsaeutils.menu.custompatternprovider;

import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/**
 * The custom pattern provider's menu, opened from the block or the part: the provider's page count goes to the client,
 * whose screen pages through the pattern slots 36 at a time.
 */
public class CustomPatternProviderMenu extends AEBaseMenu {
    public static final MenuType<CustomPatternProviderMenu> TYPE =
            MenuTypeBuilder.create(CustomPatternProviderMenu::new, CustomPatternProviderLogicHost.class)
                    .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:custom_pattern_provider"));

    private final CustomPatternProviderLogicHost host;
    @GuiSync(0)
    public int pages = 1;

    public CustomPatternProviderMenu(int id, Inventory playerInventory, CustomPatternProviderLogicHost host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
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
