// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry: where plugins give each recipe type
// its schema; no script reads schemas here, so they are not kept.
package dev.latvian.mods.kubejs.recipe.schema;

import net.minecraft.resources.ResourceLocation;

public final class RecipeSchemaRegistry {
    public void register(ResourceLocation type, RecipeSchema schema) {
    }
}
