package git.chexson.chexsonsaeutils.crafting.directprocessing.extendedcrafting;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Extended Crafting's machines as the direct-processing machine knows them, by registry id, since the mod is not a
 * compile dependency: the compressor runs the compressor recipe type.
 */
public final class ExtendedCraftingDirectProcessingSupport {
    public static final ResourceLocation COMPRESSOR_BLOCK_ID = ResourceLocation.parse("extendedcrafting:compressor");
    public static final ResourceLocation COMPRESSOR_RECIPE_TYPE_ID = ResourceLocation.parse("extendedcrafting:compressor");

    private ExtendedCraftingDirectProcessingSupport() {
    }

    /**
     * The registered recipe types of the machine; empty for other machines or when the types are not registered.
     */
    public static List<RecipeType<?>> resolveRecipeTypes(ResourceLocation machineItemId) {
        if (!COMPRESSOR_BLOCK_ID.equals(machineItemId)) {
            return List.of();
        }
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(COMPRESSOR_RECIPE_TYPE_ID);
        return type == null ? List.of() : List.of(type);
    }
}
