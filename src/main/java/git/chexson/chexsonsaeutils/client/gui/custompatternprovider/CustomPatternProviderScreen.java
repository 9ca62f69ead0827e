package git.chexson.chexsonsaeutils.client.gui.custompatternprovider;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;
import appeng.menu.SlotSemantics;

import git.chexson.chexsonsaeutils.client.gui.MultiPagePatternScreen;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderState;
import git.chexson.chexsonsaeutils.menu.custompatternprovider.CustomPatternProviderMenu;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The custom pattern provider's screen: it pages through the provider's pattern slots, 36 a page, showing the slots of
 * its page only, with buttons to the previous and next page and the page number.
 */
public class CustomPatternProviderScreen extends AEBaseScreen<CustomPatternProviderMenu> implements MultiPagePatternScreen {
    private final Button previousPage;
    private final Button nextPage;
    private int currentPage;

    public CustomPatternProviderScreen(CustomPatternProviderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/custom_pattern_provider.json"));
        this.previousPage = widgets.addButton("previousPage", Component.literal("<"), () -> showPage(currentPage - 1));
        this.nextPage = widgets.addButton("nextPage", Component.literal(">"), () -> showPage(currentPage + 1));
        menu.setShownPage(this::chexsonsaeutils$getCurrentPage);
    }

    /** Every page's pattern slots sit where the first page's do. */
    @Override
    protected void init() {
        super.init();
        var patterns = menu.getSlots(SlotSemantics.ENCODED_PATTERN);
        for (int i = CustomPatternProviderState.PATTERN_SLOTS_PER_PAGE; i < patterns.size(); i++) {
            patterns.get(i).x = patterns.get(i % CustomPatternProviderState.PATTERN_SLOTS_PER_PAGE).x;
            patterns.get(i).y = patterns.get(i % CustomPatternProviderState.PATTERN_SLOTS_PER_PAGE).y;
        }
    }

    private void showPage(int page) {
        currentPage = Math.max(0, Math.min(page, menu.getPages() - 1));
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // The provider may lose pages to a lower config maximum while the screen is open.
        showPage(currentPage);
        previousPage.active = currentPage > 0;
        nextPage.active = currentPage < menu.getPages() - 1;
        setTextContent("page", Component.translatable("gui.chexsonsaeutils.custom_pattern_provider.page", currentPage + 1,
                menu.getPages()));
    }

    @Override
    public int chexsonsaeutils$getCurrentPage() {
        return currentPage;
    }
}
