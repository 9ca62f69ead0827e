/*
 * Joins the pattern-provider logic host contract with AE2's upgradeable-object contract in one
 * host type.
 */
package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.api.upgrades.IUpgradeableObject;

public interface CustomPatternProviderHost extends CustomPatternProviderLogicHost, IUpgradeableObject {}
