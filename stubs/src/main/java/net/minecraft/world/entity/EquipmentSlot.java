// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: the places a living entity holds or wears items.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND
}
