// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent: posted when a living
// entity's held or worn item changes. No listener here reads what changed, so the event keeps none of it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class LivingEquipmentChangeEvent extends Event {
    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
    }
}
