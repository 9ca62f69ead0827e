// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.RecipeComponent: the kind of value a recipe field
// holds, and the keys of that kind (what kind a key holds is not kept; see RecipeKey).
package dev.latvian.mods.kubejs.recipe.component;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

import java.util.List;

public interface RecipeComponent<T> {
    default RecipeComponent<List<T>> asList() {
        return new RecipeComponent<>() {};
    }

    default RecipeKey<T> inputKey(String name) {
        return new RecipeKey<>(name);
    }

    default RecipeKey<T> outputKey(String name) {
        return new RecipeKey<>(name);
    }

    default RecipeKey<T> otherKey(String name) {
        return new RecipeKey<>(name);
    }
}
