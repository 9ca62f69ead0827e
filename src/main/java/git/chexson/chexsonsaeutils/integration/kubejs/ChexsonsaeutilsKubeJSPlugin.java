/*
 * Registers the ChexsonsaeutilsEvents group and the recipe schema for DirectProcessingPackRecipe.
 * Before recipes load it posts a fresh directProcessing event and puts the rules that event built
 * into DirectProcessingPackRulesRegistry. A script error during the event marks it failed, so
 * finish throws and the registry is not handed partial rules.
 */
package git.chexson.chexsonsaeutils.integration.kubejs;

import com.google.gson.JsonElement;

import dev.latvian.mods.kubejs.core.RecipeManagerKJS;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.latvian.mods.kubejs.recipe.component.FluidStackComponent;
import dev.latvian.mods.kubejs.recipe.component.ItemStackComponent;
import dev.latvian.mods.kubejs.recipe.component.SizedFluidIngredientComponent;
import dev.latvian.mods.kubejs.recipe.component.SizedIngredientComponent;
import dev.latvian.mods.kubejs.recipe.component.StringComponent;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchemaRegistry;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRecipe;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRulesRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ChexsonsaeutilsKubeJSPlugin implements KubeJSPlugin {
    public static final EventGroup GROUP = EventGroup.of("ChexsonsaeutilsEvents");
    /**
     * The handler marks the event failed before returning the error, so the later finish call
     * refuses to build rules.
     */
    public static final EventHandler DIRECT_PROCESSING = GROUP.server(
            "directProcessing", () -> DirectProcessingKubeEvent.class).exceptionHandler((event, handler, error) -> {
                ((DirectProcessingKubeEvent) event).markFailed();
                return error;
            });

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(GROUP);
    }

    @Override
    public void beforeRecipeLoading(RecipesKubeEvent event, RecipeManagerKJS manager,
            Map<ResourceLocation, JsonElement> recipes) {
        var kubeEvent = new DirectProcessingKubeEvent();
        DIRECT_PROCESSING.post(kubeEvent);
        // finish runs after every handler has been posted, so a failure recorded in any of them
        // throws here and replace is not called.
        DirectProcessingPackRulesRegistry.replace(kubeEvent.finish());
    }

    @Override
    public void registerRecipeSchemas(RecipeSchemaRegistry registry) {
        var machines = StringComponent.ID.instance().asList().otherKey("machines");
        var itemOutputs = ItemStackComponent.ITEM_STACK.instance()
                .asList().outputKey("item_outputs").optional(List.of());
        var itemInputs = SizedIngredientComponent.SIZED_INGREDIENT.instance()
                .asList().inputKey("item_inputs").optional(List.of());
        var fluidOutputs = FluidStackComponent.FLUID_STACK.instance()
                .asList().outputKey("fluid_outputs").optional(List.of());
        var fluidInputs = SizedFluidIngredientComponent.NESTED.instance()
                .asList().inputKey("fluid_inputs").optional(List.of());
        // Machines is the only required key; the other four default to empty lists. Scripts can
        // build the recipe from item outputs, item inputs and machines in that order, or from
        // machines alone.
        registry.register(DirectProcessingPackRecipe.TYPE_ID,
                new RecipeSchema(new RecipeKey<?>[] {machines, itemOutputs, itemInputs, fluidOutputs, fluidInputs})
                        .constructor(itemOutputs, itemInputs, machines)
                        .constructor(machines));
    }
}
