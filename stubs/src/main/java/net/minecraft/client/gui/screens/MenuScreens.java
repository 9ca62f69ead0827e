// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: which screen shows each menu type.
package net.minecraft.client.gui.screens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a screen for a menu it is handed, creating no menu from the type and not setting the
 * player's open menu itself; a type with no screen is skipped without the warning Minecraft logs.
 */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    private MenuScreens() {}

    public static synchronized <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate screen registration for " + type);
    }

    public static synchronized @Nullable ScreenConstructor<?, ?> getScreenFactory(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /** Opens the screen registered for the menu's type, as the client does when the server opens a menu. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(MenuType<?> type, Minecraft minecraft, AbstractContainerMenu menu, Component title) {
        ScreenConstructor factory = getScreenFactory(type);
        if (factory != null && minecraft.player != null) {
            minecraft.setScreen((Screen) factory.create(menu, minecraft.player.getInventory(), title));
        }
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
