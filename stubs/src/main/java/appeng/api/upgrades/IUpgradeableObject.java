// Stand-in for AE2's appeng.api.upgrades.IUpgradeableObject: something that takes upgrade cards.
package appeng.api.upgrades;

import net.minecraft.world.level.ItemLike;

public interface IUpgradeableObject {
    IUpgradeInventory getUpgrades();

    default boolean isUpgradedWith(ItemLike upgradeCard) {
        return getUpgrades().isInstalled(upgradeCard);
    }
}
