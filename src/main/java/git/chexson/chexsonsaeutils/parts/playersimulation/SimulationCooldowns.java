/*
 * Mirrors the remaining ticks of each started cooldown in a map so they can be saved by item
 * registry name and restored later through addCooldown.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

/** 模拟玩家冷却：按物品注册名持久化。 */
public final class SimulationCooldowns extends ItemCooldowns {
    /**
     * Remaining ticks per item, counted down in tick and removed when the base class ends the
     * cooldown.
     */
    private final Map<Item, Integer> remaining = new HashMap<>();

    @Override
    protected void onCooldownStarted(Item item, int ticks) {
        remaining.put(item, ticks);
    }

    @Override
    protected void onCooldownEnded(Item item) {
        remaining.remove(item);
    }

    @Override
    public void tick() {
        // Counts down before super.tick, which may end a cooldown and so remove its entry.
        remaining.replaceAll((item, ticks) -> ticks - 1);
        super.tick();
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        remaining.forEach((item, ticks) -> tag.putInt(BuiltInRegistries.ITEM.getKey(item).toString(), ticks));
        return tag;
    }

    /**
     * An unknown item name or a non-positive tick count throws IllegalArgumentException instead of
     * being skipped; each valid entry starts a cooldown of the saved remaining length.
     */
    public void load(CompoundTag tag) {
        for (var name : tag.getAllKeys()) {
            var id = ResourceLocation.parse(name);
            if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("模拟玩家冷却物品不存在: " + id);
            int ticks = tag.getInt(name);
            if (ticks <= 0) throw new IllegalArgumentException("无效的模拟玩家冷却: " + ticks);
            addCooldown(BuiltInRegistries.ITEM.get(id), ticks);
        }
    }
}
