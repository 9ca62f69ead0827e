// Stand-in for Minecraft's net.minecraft.world.entity.Entity: an identity in a level; no physics.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    /** The ticks the entity lived. */
    public int tickCount;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
