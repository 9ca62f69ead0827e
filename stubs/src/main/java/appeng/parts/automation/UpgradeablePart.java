// Stand-in for AE2's appeng.parts.automation.UpgradeablePart: a part with upgrade slots and settings, both saved with
// it; its upgrade cards drop with it.
package appeng.parts.automation;

import appeng.api.config.Setting;
import appeng.api.parts.IPartItem;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigManagerBuilder;
import appeng.api.util.IConfigurableObject;
import appeng.parts.AEBasePart;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public abstract class UpgradeablePart extends AEBasePart implements IConfigurableObject, IUpgradeableObject {
    private final IUpgradeInventory upgrades;
    private final IConfigManager config;

    public UpgradeablePart(IPartItem<?> partItem) {
        super(partItem);
        this.upgrades = UpgradeInventories.forMachine(partItem, getUpgradeSlots(), this::upgradesChanged);
        IConfigManagerBuilder builder = IConfigManager.builder(this::onSettingChanged);
        registerSettings(builder);
        this.config = builder.build();
    }

    protected int getUpgradeSlots() {
        return 4;
    }

    protected void registerSettings(IConfigManagerBuilder builder) {
    }

    protected void onSettingChanged(IConfigManager manager, Setting<?> setting) {
    }

    /** An upgrade card went in or out. */
    protected void upgradesChanged() {
    }

    @Override
    public IConfigManager getConfigManager() {
        return config;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.readFromNBT(data, registries);
        upgrades.readFromNBT(data, "upgrades", registries);
        config.readFromNBT(data, registries);
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.writeToNBT(data, registries);
        upgrades.writeToNBT(data, "upgrades", registries);
        config.writeToNBT(data, registries);
    }

    @Override
    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        super.addAdditionalDrops(drops, wrenched);
        for (ItemStack card : upgrades) if (!card.isEmpty()) drops.add(card.copy());
    }

    @Override
    public void clearContent() {
        super.clearContent();
        upgrades.clear();
    }
}
