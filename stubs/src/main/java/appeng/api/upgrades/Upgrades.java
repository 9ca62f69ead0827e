// Stand-in for AE2's appeng.api.upgrades.Upgrades: which cards each upgradable item takes, and how many of each.
package appeng.api.upgrades;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> MAX_BY_CARD = new HashMap<>();

    private Upgrades() {}

    public static synchronized void add(ItemLike upgradeCard, ItemLike upgradableObject, int maxSupported) {
        MAX_BY_CARD.computeIfAbsent(upgradableObject.asItem(), item -> new HashMap<>()).put(upgradeCard.asItem(), maxSupported);
    }

    /** How many of the card the object takes; 0 when the card is not registered for it. */
    public static synchronized int getMaxInstallable(ItemLike upgradeCard, ItemLike upgradableObject) {
        return MAX_BY_CARD.getOrDefault(upgradableObject.asItem(), Map.of()).getOrDefault(upgradeCard.asItem(), 0);
    }
}
