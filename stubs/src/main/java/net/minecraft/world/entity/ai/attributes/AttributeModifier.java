// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: a change to an attribute,
// known by its id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    /** How the modifier applies; no modifier is made here, so none is named. */
    public enum Operation {
    }
}
