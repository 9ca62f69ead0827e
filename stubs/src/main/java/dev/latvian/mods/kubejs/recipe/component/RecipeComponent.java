// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.RecipeComponent: the kind of value a recipe field
// holds, named by its type.
package dev.latvian.mods.kubejs.recipe.component;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

import java.util.List;

public interface RecipeComponent<T> {
    String typeName();

    default RecipeComponent<List<T>> asList() {
        String name = "list<" + typeName() + ">";
        return () -> name;
    }

    default RecipeKey<T> inputKey(String name) {
        return new RecipeKey<>(this, name, RecipeKey.Role.INPUT);
    }

    default RecipeKey<T> outputKey(String name) {
        return new RecipeKey<>(this, name, RecipeKey.Role.OUTPUT);
    }

    default RecipeKey<T> otherKey(String name) {
        return new RecipeKey<>(this, name, RecipeKey.Role.OTHER);
    }
}
