/*
 * Registers two recipe types and their serializers under the "chexsonsaeutils" namespace through
 * NeoForge deferred registers: a mock direct-processing recipe and the pack recipe. The static
 * suppliers are filled only when the registry events fire, so register must be called with the mod
 * event bus during startup, before any of them is read.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DirectProcessingRecipeRegistration {
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "chexsonsaeutils");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "chexsonsaeutils");

    public static final Supplier<RecipeType<DirectProcessingMockRecipe>> DIRECT_PROCESSING_MOCK_RECIPE_TYPE =
            RECIPE_TYPES.register("direct_processing_mock", DirectProcessingMockRecipe::createType);
    public static final Supplier<RecipeSerializer<DirectProcessingMockRecipe>>
            DIRECT_PROCESSING_MOCK_RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("direct_processing_mock", DirectProcessingMockRecipe::createSerializer);

    /**
     * Unlike the mock type, which comes from a factory method, this type is an anonymous
     * RecipeType whose toString reports DirectProcessingPackRecipe.TYPE_ID, while it is registered
     * under the path "direct_processing".
     */
    public static final Supplier<RecipeType<DirectProcessingPackRecipe>> PACK_RECIPE_TYPE =
            RECIPE_TYPES.register("direct_processing", () -> new RecipeType<>() {
                @Override
                public String toString() {
                    return DirectProcessingPackRecipe.TYPE_ID.toString();
                }
            });
    public static final Supplier<RecipeSerializer<DirectProcessingPackRecipe>> PACK_RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("direct_processing", DirectProcessingPackRecipe.Serializer::new);

    private DirectProcessingRecipeRegistration() {
    }

    /**
     * Both deferred registers must be attached; leaving either out leaves that register's
     * suppliers unbound, so reading them later fails.
     */
    public static void register(IEventBus modEventBus) {
        RECIPE_TYPES.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
    }
}
