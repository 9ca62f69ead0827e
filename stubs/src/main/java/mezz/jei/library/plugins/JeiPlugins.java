// Stand-in for JEI loading the plugins of other mods: the launcher loads this class on the client when JEI is loaded;
// it finds the classes marked @JeiPlugin, constructs them and keeps the recipe transfer handlers they register. Its
// transfer helper makes user-facing errors (their tooltips are only shown) and lays a recipe's ingredients out slot by
// slot.
package mezz.jei.library.plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.StandInLauncher;

import org.jetbrains.annotations.Nullable;

public final class JeiPlugins {
    private record Registered(IRecipeTransferHandler<?, ?> handler, RecipeType<?> type) {
    }

    /** A user-facing error. */
    private static final class UserError implements IRecipeTransferError {
    }

    private static final IRecipeTransferHandlerHelper HELPER = new IRecipeTransferHandlerHelper() {
        @Override
        public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
            return new UserError();
        }

        @Override
        public Map<Integer, Ingredient> getGuiSlotIndexToIngredientMap(RecipeHolder<CraftingRecipe> recipe) {
            Map<Integer, Ingredient> slots = new LinkedHashMap<>();
            List<Ingredient> ingredients = recipe.value().getIngredients();
            for (int slot = 0; slot < ingredients.size(); slot++) {
                if (!ingredients.get(slot).isEmpty()) slots.put(slot, ingredients.get(slot));
            }
            return slots;
        }
    };
    private static final List<Registered> TRANSFER_HANDLERS = new ArrayList<>();

    static {
        IRecipeTransferRegistration registration = new IRecipeTransferRegistration() {
            @Override
            public IRecipeTransferHandlerHelper getTransferHelper() {
                return HELPER;
            }

            @Override
            public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                    RecipeType<R> recipeType) {
                TRANSFER_HANDLERS.add(new Registered(handler, recipeType));
            }
        };
        for (Class<?> type : StandInLauncher.annotatedClasses(JeiPlugin.class)) {
            try {
                ((IModPlugin) type.getConstructor().newInstance()).registerRecipeTransferHandlers(registration);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load JEI plugin " + type.getName(), e);
            }
        }
    }

    private JeiPlugins() {}

    /** The handler registered for the menu's class and the recipe type, as JEI's transfer manager finds it. */
    @SuppressWarnings("unchecked")
    public static <C extends AbstractContainerMenu, R> @Nullable IRecipeTransferHandler<C, R> getTransferHandler(C menu,
            RecipeType<R> recipeType) {
        for (Registered registered : TRANSFER_HANDLERS) {
            if (registered.type().equals(recipeType) && registered.handler().getContainerClass().isInstance(menu)) {
                return (IRecipeTransferHandler<C, R>) registered.handler();
            }
        }
        return null;
    }
}
