// Stand-in for KubeJS's dev.latvian.mods.kubejs.plugin.KubeJSPlugin: a mod's hooks into KubeJS, each optional.
package dev.latvian.mods.kubejs.plugin;

import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.core.RecipeManagerKJS;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public interface KubeJSPlugin {
    default void registerEvents(EventGroupRegistry registry) {
    }

    default void registerRecipeSchemas(RecipeSchemaRegistry registry) {
    }

    /** Runs each time recipes load, before they are read. */
    default void beforeRecipeLoading(RecipesKubeEvent event, RecipeManagerKJS manager, Map<ResourceLocation, JsonElement> recipes) {
    }
}
