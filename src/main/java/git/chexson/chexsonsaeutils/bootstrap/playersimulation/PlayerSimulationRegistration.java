/*
 * Supplies the pieces that register the player simulation part: an item that places the part and
 * opens its menu, the part models flattened out of each model group, and the upgrade cards the
 * item accepts.
 */
package git.chexson.chexsonsaeutils.bootstrap.playersimulation;

import appeng.api.parts.PartModels;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;
import appeng.items.parts.PartItem;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.menu.playersimulation.PlayerSimulationMenu;
import git.chexson.chexsonsaeutils.parts.playersimulation.PlayerSimulationPart;

import net.minecraft.world.item.Item;

public final class PlayerSimulationRegistration {
    private PlayerSimulationRegistration() {}

    public static Item createItem() {
        // The lambda is how the part opens its menu: the player and part are passed to MenuOpener
        // with a locator that points at that part.
        return new PartItem(new Item.Properties(), PlayerSimulationPart.class,
                item -> new PlayerSimulationPart(item, (player, part) -> MenuOpener.open(
                        PlayerSimulationMenu.TYPE, player, MenuLocators.forPart(part))));
    }

    public static void registerModels() {
        PartModels.registerModels(PlayerSimulationPart.getModels().stream()
                .flatMap(model -> model.getModels().stream()).toList());
    }

    public static void bootstrap(Item item) {
        // The third argument is the most cards of that kind the item accepts, for example up to
        // four speed cards and five capacity cards.
        Upgrades.add(AEItems.CRAFTING_CARD, item, 1);
        Upgrades.add(AEItems.FUZZY_CARD, item, 1);
        Upgrades.add(AEItems.REDSTONE_CARD, item, 1);
        Upgrades.add(AEItems.SPEED_CARD, item, 4);
        Upgrades.add(AEItems.CAPACITY_CARD, item, 5);
    }
}
