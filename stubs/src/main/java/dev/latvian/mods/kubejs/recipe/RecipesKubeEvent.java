// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.RecipesKubeEvent: the server event of one recipe load.
package dev.latvian.mods.kubejs.recipe;

import dev.latvian.mods.kubejs.event.KubeEvent;

public class RecipesKubeEvent implements KubeEvent {
}
