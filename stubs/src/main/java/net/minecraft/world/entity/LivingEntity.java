// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity that lives, such as a player.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }
}
