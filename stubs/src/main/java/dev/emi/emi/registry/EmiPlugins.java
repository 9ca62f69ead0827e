// Stand-in for EMI loading the plugins of other mods: the launcher loads this class on the client when EMI is loaded;
// it finds the classes marked @EmiEntrypoint, constructs them and keeps the recipe handlers they register.
package dev.emi.emi.registry;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.loading.StandInLauncher;

public final class EmiPlugins {
    private static final Map<MenuType<?>, List<EmiRecipeHandler<?>>> HANDLERS = new LinkedHashMap<>();

    static {
        EmiRegistry registry = new EmiRegistry() {
            @Override
            public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler) {
                HANDLERS.computeIfAbsent(type, ignored -> new ArrayList<>()).add(handler);
            }
        };
        for (Class<?> type : StandInLauncher.annotatedClasses(EmiEntrypoint.class)) {
            try {
                ((EmiPlugin) type.getConstructor().newInstance()).register(registry);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load EMI plugin " + type.getName(), e);
            }
        }
    }

    private EmiPlugins() {}

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> List<EmiRecipeHandler<T>> recipeHandlers(MenuType<T> type) {
        return (List<EmiRecipeHandler<T>>) (List<?>) List.copyOf(HANDLERS.getOrDefault(type, List.of()));
    }
}
