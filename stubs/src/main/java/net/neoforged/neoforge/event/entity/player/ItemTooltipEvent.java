// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: posted on NeoForge's bus once
// an item stack's tooltip lines are made, so listeners may change them.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final @Nullable Player player;
    private final List<Component> toolTip;
    private final TooltipFlag flags;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip, TooltipFlag flags,
            Item.TooltipContext context) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
        this.flags = flags;
    }

    /** The player the tooltip is made for; null when it is made for none (at start, for search trees). */
    public @Nullable Player getEntity() {
        return player;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The tooltip's lines, which listeners may change. */
    public List<Component> getToolTip() {
        return toolTip;
    }

    public TooltipFlag getFlags() {
        return flags;
    }
}
