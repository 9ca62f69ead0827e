// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.RecipeKey: a named field of a recipe schema, its component,
// its role, and its default when optional.
package dev.latvian.mods.kubejs.recipe;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;

import org.jetbrains.annotations.Nullable;

public final class RecipeKey<T> {
    public enum Role { INPUT, OUTPUT, OTHER }

    private final RecipeComponent<T> component;
    private final String name;
    private final Role role;
    private @Nullable T optionalValue;
    private boolean optional;

    public RecipeKey(RecipeComponent<T> component, String name, Role role) {
        this.component = component;
        this.name = name;
        this.role = role;
    }

    public RecipeKey<T> optional(T value) {
        optionalValue = value;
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
