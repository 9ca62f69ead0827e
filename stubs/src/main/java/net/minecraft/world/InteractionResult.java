// Stand-in for Minecraft's net.minecraft.world.InteractionResult: what using an item or block came to.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
