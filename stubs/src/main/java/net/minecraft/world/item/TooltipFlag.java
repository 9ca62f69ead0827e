// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
