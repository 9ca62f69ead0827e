// Stand-in for AE2's appeng.menu.implementations.UpgradeableMenu: the menu of a machine with upgrade cards: its
// upgrade slots, its config slots (some rows shown only while enabled), the player's inventory, and its redstone and
// fuzzy settings, read from the host on each broadcast; setting changes from the client's buttons go to the host's
// settings.
package appeng.menu.implementations;

import appeng.api.config.FuzzyMode;
import appeng.api.config.RedstoneMode;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.slot.AppEngSlot;
import appeng.menu.slot.FakeSlot;
import appeng.util.ConfigInventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ItemLike;

public abstract class UpgradeableMenu<T extends IUpgradeableObject> extends AEBaseMenu implements IConfigurableObject {
    private final T host;
    @GuiSync(0)
    public RedstoneMode rsMode = RedstoneMode.IGNORE;
    @GuiSync(1)
    public FuzzyMode fzMode = FuzzyMode.IGNORE_ALL;

    public UpgradeableMenu(MenuType<?> menuType, int id, Inventory playerInventory, T host) {
        super(menuType, id, playerInventory, host);
        this.host = host;
        IUpgradeInventory upgrades = host.getUpgrades();
        for (int slot = 0; slot < upgrades.size(); slot++) addSlot(new AppEngSlot(upgrades, slot), SlotSemantics.UPGRADE);
        setupConfig();
        createPlayerInventorySlots(playerInventory);
    }

    public T getHost() {
        return host;
    }

    public IUpgradeInventory getUpgrades() {
        return host.getUpgrades();
    }

    public boolean hasUpgrade(ItemLike upgradeCard) {
        return getUpgrades().isInstalled(upgradeCard);
    }

    protected void setupConfig() {
    }

    /**
     * Config slots in rows of {@code cols}: the first {@code rows} rows always, then {@code optionalRows} rows, row n of
     * them enabled while {@link #isSlotEnabled(int) isSlotEnabled(n)}.
     */
    protected void addExpandableConfigSlots(ConfigInventory config, int rows, int cols, int optionalRows) {
        var inventory = config.createMenuWrapper();
        for (int row = 0; row < rows + optionalRows; row++) {
            int group = row - rows;
            for (int col = 0; col < cols; col++) {
                addSlot(new FakeSlot(inventory, row * cols + col) {
                    @Override
                    public boolean isSlotEnabled() {
                        return group < 0 || UpgradeableMenu.this.isSlotEnabled(group);
                    }
                }, SlotSemantics.CONFIG);
            }
        }
    }

    /** Whether the optional slot group is shown. */
    public boolean isSlotEnabled(int group) {
        return true;
    }

    /** The host's settings, which the client's setting buttons change. */
    @Override
    public IConfigManager getConfigManager() {
        if (!(host instanceof IConfigurableObject configurable)) throw new IllegalStateException(host + " has no settings");
        return configurable.getConfigManager();
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide() && host instanceof IConfigurableObject configurable) loadSettingsFromHost(configurable.getConfigManager());
        super.broadcastChanges();
    }

    protected void loadSettingsFromHost(IConfigManager manager) {
    }

    public RedstoneMode getRedStoneMode() {
        return rsMode;
    }

    public void setRedStoneMode(RedstoneMode rsMode) {
        this.rsMode = rsMode;
    }

    public FuzzyMode getFuzzyMode() {
        return fzMode;
    }

    public void setFuzzyMode(FuzzyMode fzMode) {
        this.fzMode = fzMode;
    }
}
