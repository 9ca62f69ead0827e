// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who asks for a block's shape (the
// stand-in's shapes are the same for everyone).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface CollisionContext {
    static CollisionContext empty() {
        return of(null);
    }

    static CollisionContext of(@Nullable Entity entity) {
        return new CollisionContext() {};
    }
}
