// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: what using an item came to, with the stack
// left in the hand.
package net.minecraft.world;

public record InteractionResultHolder<T>(InteractionResult getResult, T getObject) {
    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }
}
