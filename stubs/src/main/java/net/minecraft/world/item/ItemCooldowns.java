// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: the items a player must wait to use again, each
// until a tick of its own clock.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemCooldowns {
    /**
     * Only the end tick is kept, unlike the game's class, which also keeps each cooldown's start
     * tick to report how much of it is left.
     */
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = endTicks.get(item);
        return end != null && end > tickCount;
    }

    public void tick() {
        tickCount++;
        for (Item item : List.copyOf(endTicks.keySet())) {
            if (endTicks.get(item) <= tickCount) {
                endTicks.remove(item);
                onCooldownEnded(item);
            }
        }
    }

    public void addCooldown(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
        onCooldownStarted(item, ticks);
    }

    public void removeCooldown(Item item) {
        if (endTicks.remove(item) != null) onCooldownEnded(item);
    }

    protected void onCooldownStarted(Item item, int ticks) {
    }

    protected void onCooldownEnded(Item item) {
    }
}
