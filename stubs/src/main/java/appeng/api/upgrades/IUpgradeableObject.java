// Stand-in for AE2's appeng.api.upgrades.IUpgradeableObject: something with upgrade slots.
package appeng.api.upgrades;

public interface IUpgradeableObject {
    IUpgradeInventory getUpgrades();
}
