// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.RecipeKey: a named field of a recipe schema, which may be
// optional. Its component, role and default value feed KubeJS's script binding, which is not rebuilt, so they are not
// kept.
package dev.latvian.mods.kubejs.recipe;

public final class RecipeKey<T> {
    private final String name;
    private boolean optional;

    public RecipeKey(String name) {
        this.name = name;
    }

    public RecipeKey<T> optional(T value) {
        optional = true;
        return this;
    }

    public boolean optional() {
        return optional;
    }

    public String name() {
        return name;
    }
}
