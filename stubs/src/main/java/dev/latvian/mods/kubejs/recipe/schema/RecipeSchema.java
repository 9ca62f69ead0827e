// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.schema.RecipeSchema: a recipe type's fields and the argument
// lists scripts may build it from. A constructor must name only the schema's fields, and every field it leaves out
// must be optional; no script builds recipes here, so the constructors are checked, not kept.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

import java.util.List;

public final class RecipeSchema {
    private final List<RecipeKey<?>> keys;

    public RecipeSchema(RecipeKey<?>... keys) {
        this.keys = List.of(keys);
    }

    public RecipeSchema constructor(RecipeKey<?>... arguments) {
        List<RecipeKey<?>> list = List.of(arguments);
        for (RecipeKey<?> key : keys) {
            if (!list.contains(key) && !key.optional()) throw new IllegalArgumentException("Required key " + key.name() + " is missing");
        }
        for (RecipeKey<?> key : list) {
            if (!keys.contains(key)) throw new IllegalArgumentException("Key " + key.name() + " is not in the schema");
        }
        return this;
    }
}
