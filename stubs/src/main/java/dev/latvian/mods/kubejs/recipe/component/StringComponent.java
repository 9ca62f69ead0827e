// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.StringComponent: the id component.
package dev.latvian.mods.kubejs.recipe.component;

public final class StringComponent {
    public static final RecipeComponentType<String> ID = new RecipeComponentType<>("id");

    private StringComponent() {}
}
