package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Readers for the recipe classes of optional mods, whose inputs the generic reading cannot see (sized inputs,
 * chemicals). The first that reads a recipe wins.
 */
public final class DirectProcessingExternalRecipeShapeRegistry {
    private final List<ExternalRecipeShapeSupport> supports;

    public DirectProcessingExternalRecipeShapeRegistry(List<ExternalRecipeShapeSupport> supports) {
        this.supports = List.copyOf(supports);
    }

    @Nullable
    public RecipeShape read(Recipe<?> recipe, HolderLookup.Provider registries) {
        for (ExternalRecipeShapeSupport support : supports) {
            RecipeShape shape = support.read(recipe, registries);
            if (shape != null) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Reads the recipes of one mod; null for recipes it does not know or cannot read.
     */
    public interface ExternalRecipeShapeSupport {
        @Nullable
        RecipeShape read(Recipe<?> recipe, HolderLookup.Provider registries);
    }
}
