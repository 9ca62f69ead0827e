package git.chexson.chexsonsaeutils.menu.custompatternupgrade;

import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;
import appeng.util.inv.AppEngInternalInventory;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The page upgrade of a custom pattern provider: each ExtendedAE extended pattern provider put into its one slot is
 * used up for one more pattern page, until the provider has the most pages the config allows; then the slot closes.
 * Nothing in the mod opens it; it opens by its type on a provider's block entity or part.
 */
public class CustomPatternUpgradeMenu extends AEBaseMenu {
    public static final MenuType<CustomPatternUpgradeMenu> TYPE =
            MenuTypeBuilder.create(CustomPatternUpgradeMenu::new, CustomPatternProviderLogicHost.class)
                    .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:custom_pattern_upgrade"));

    private final CustomPatternUpgradeHost upgradeHost;
    @GuiSync(0)
    public int pages = 1;
    @GuiSync(1)
    public int maxPages = 1;

    public CustomPatternUpgradeMenu(int id, Inventory playerInventory, CustomPatternProviderLogicHost host) {
        super(TYPE, id, playerInventory, host);
        this.upgradeHost = new CustomPatternUpgradeHost(host);
        upgradeHost.setInventoryChangedHandler(this::onUpgradeSlotChanged);
        updateSlotLimit();
        addSlot(new AppEngSlot(upgradeHost.getInventory(), 0), SlotSemantics.UPGRADE);
        createPlayerInventorySlots(playerInventory);
    }

    public CustomPatternUpgradeHost getUpgradeHost() {
        return upgradeHost;
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            pages = upgradeHost.getPageHolder().getPages();
            maxPages = ChexsonsaeutilsCompatibilityConfig.maxCustomPatternPages();
        }
        super.broadcastChanges();
    }

    /** Uses up as many of the slot's providers as there are pages left to add, one page each. */
    private void onUpgradeSlotChanged(AppEngInternalInventory inv, int slot) {
        if (isClientSide()) {
            return;
        }
        ItemStack stack = inv.getStackInSlot(slot);
        CustomPatternProviderLogicHost holder = upgradeHost.getPageHolder();
        int added = Math.min(stack.getCount(), ChexsonsaeutilsCompatibilityConfig.maxCustomPatternPages() - holder.getPages());
        if (added > 0) {
            holder.setPages(holder.getPages() + added);
            updateSlotLimit();
            inv.setItemDirect(slot, stack.copyWithCount(stack.getCount() - added));
        }
    }

    /** The slot closes once the provider has every page. */
    private void updateSlotLimit() {
        boolean full = upgradeHost.getPageHolder().getPages() >= ChexsonsaeutilsCompatibilityConfig.maxCustomPatternPages();
        upgradeHost.getInventory().setMaxStackSize(0, full ? 0 : 64);
    }

    /** What is left in the slot goes back to the player, as the slot is not saved. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        ItemStack left = upgradeHost.getInventory().getStackInSlot(0);
        if (!left.isEmpty()) {
            upgradeHost.getInventory().setItemDirect(0, ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(left);
        }
    }

    public int getPages() {
        return pages;
    }

    public int getMaxPages() {
        return maxPages;
    }

    @FunctionalInterface
    public interface InventoryChangedHandler {
        void handleChange(AppEngInternalInventory inv, int slot);
    }
}
