// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluid {
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? "fluid.unregistered" : id.toLanguageKey("block");
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
