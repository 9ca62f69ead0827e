/*
 * Holds a custom pattern provider's lasting state: its page count, its upgrade inventory and a
 * pattern logic sized once for the configured maximum of pages. The logic always has room for
 * every allowed page, and updatePages then narrows it to the current page count. Reading and
 * writing NBT go through the upgrade inventory (skipped when appflux is loaded), then the logic,
 * then the page count, which is clamped on read before the logic is told. Page changes go through
 * setPages, which saves via the host, or initPages, which does not.
 */
package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.api.networking.IManagedGridNode;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomPatternProviderState {
    public static final int PATTERN_SLOTS_PER_PAGE = 36;

    private static final String NBT_UPGRADES = "upgrades";
    private static final String NBT_PAGES = "pages";
    public static final int UPGRADE_SLOTS = 5;

    private final Logger logger;
    private final CustomPatternProviderLogicHost host;
    private final IUpgradeInventory upgrades;
    private final CustomPatternProviderLogic logic;

    private int pages = 1;

    public CustomPatternProviderState(Class<?> logOwner, IManagedGridNode mainNode, CustomPatternProviderLogicHost host, IUpgradeInventory upgrades, CustomPatternProviderIntegrationFactory integrationFactory) {
        this.logger = LoggerFactory.getLogger(logOwner);
        this.host = host;
        this.upgrades = upgrades;
        // With a configured maximum of 4 pages the logic gets 4 × 36 = 144 pattern slots up front,
        // so a later page change never has to rebuild it.
        this.logic = new CustomPatternProviderLogic(mainNode, host, ChexsonsaeutilsCompatibilityConfig.maxCustomPatternPages() * PATTERN_SLOTS_PER_PAGE, integrationFactory);
        logic.updatePages(pages);
    }

    public CustomPatternProviderLogic logic() {
        return logic;
    }

    public IUpgradeInventory upgrades() {
        // Prefers the logic's own upgrade inventory when the logic is upgradeable, otherwise the
        // inventory passed in; addDrops and clearContent still use the passed-in one.
        return logic instanceof IUpgradeableObject upgradeableObject ? upgradeableObject.getUpgrades() : upgrades;
    }

    public void writeNbt(CompoundTag data, HolderLookup.Provider registries) {
        // When appflux is loaded, upgrades are neither written nor read here.
        if (!ModList.get().isLoaded("appflux")) {
            upgrades.writeToNBT(data, NBT_UPGRADES, registries);
        }
        logic.writeToNBT(data, registries);
        data.putInt(NBT_PAGES, this.pages);
    }

    public void readNbt(CompoundTag data, HolderLookup.Provider registries) {
        if (!ModList.get().isLoaded("appflux")) {
            upgrades.readFromNBT(data, NBT_UPGRADES, registries);
        }
        logic.readFromNBT(data, registries);
        // A missing pages key reads as 0 and is clamped up to 1.
        this.pages = clampPages(data.getInt(NBT_PAGES));
        logic.updatePages(this.pages);
    }

    public void addDrops(List<ItemStack> drops) {
        logic.addDrops(drops);
        // Empty upgrade slots are skipped so no empty stacks are dropped.
        for (int slot = 0; slot < upgrades.size(); slot++) {
            ItemStack stack = upgrades.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                drops.add(stack);
            }
        }
    }

    public void clearContent() {
        logic.clearContent();
        upgrades.clear();
    }

    public int pages() {
        return pages;
    }

    /**
     * Opens or closes the logic's pattern slots to match and persists the change; use initPages while loading to avoid
     * saving.
     */
    public void setPages(int pages) {
        this.pages = clampPages(pages);
        logic.updatePages(this.pages);
        host.saveChanges();
    }

    /**
     * Applies the same clamping and logic update as setPages but leaves out host.saveChanges.
     */
    public void initPages(int pages) {
        this.pages = clampPages(pages);
        logic.updatePages(this.pages);
    }

    private int clampPages(int rawPages) {
        int max = ChexsonsaeutilsCompatibilityConfig.maxCustomPatternPages();
        // Clamps into [1, max]: with max 4, 0 becomes 1 and 9 becomes 4, and each change is logged
        // as a warning.
        int clamped = Math.max(1, Math.min(rawPages, max));
        if (clamped != rawPages) {
            logger.warn("样板页数截断：old={}, new={}, maxPages={}", rawPages, clamped, max);
        }
        return clamped;
    }
}
