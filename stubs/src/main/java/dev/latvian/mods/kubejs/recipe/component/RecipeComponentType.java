// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.RecipeComponentType: a registered component type.
package dev.latvian.mods.kubejs.recipe.component;

public record RecipeComponentType<T>(String name) {
    public RecipeComponent<T> instance() {
        return new RecipeComponent<>() {};
    }
}
