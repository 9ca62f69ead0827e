// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes by id. It
// implements KubeJS's RecipeManagerKJS itself, as KubeJS's mixin makes the real one do.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import com.mojang.serialization.JsonOps;

import dev.latvian.mods.kubejs.core.RecipeManagerKJS;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager implements RecipeManagerKJS {
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    /** Reads one data-pack recipe file, its serializer chosen by its "type". */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
        return new RecipeHolder<>(id, Recipe.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json).getOrThrow());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> replaced = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) {
            if (replaced.put(recipe.id(), recipe) != null) throw new IllegalStateException("Duplicate recipe " + recipe.id());
        }
        byName = replaced;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }
}
