// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: an image shown in an item's tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
