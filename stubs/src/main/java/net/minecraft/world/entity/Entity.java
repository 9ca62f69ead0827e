// Stand-in for Minecraft's net.minecraft.world.entity.Entity: an identity at a position in a level; no physics.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private boolean removed;
    private Vec3 position = new Vec3(0, 0, 0);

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

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public double distanceToSqr(Vec3 point) {
        double dx = position.x() - point.x(), dy = position.y() - point.y(), dz = position.z() - point.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
