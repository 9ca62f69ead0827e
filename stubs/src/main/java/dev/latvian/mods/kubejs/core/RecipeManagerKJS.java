// Stand-in for KubeJS's dev.latvian.mods.kubejs.core.RecipeManagerKJS: the interface KubeJS mixes into the recipe
// manager (the stand-in net.minecraft.world.item.crafting.RecipeManager implements it itself).
package dev.latvian.mods.kubejs.core;

public interface RecipeManagerKJS {
}
