// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry: the schema of each recipe type.
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class RecipeSchemaRegistry {
    private final Map<ResourceLocation, RecipeSchema> schemas = new LinkedHashMap<>();

    public void register(ResourceLocation type, RecipeSchema schema) {
        schemas.put(type, schema);
    }
}
