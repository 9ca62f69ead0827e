// Stand-in for Minecraft's net.minecraft.world.InteractionHand: the hand a player uses (the stand-in's players have only a main hand).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
