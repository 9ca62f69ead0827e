// Stand-in for AE2's appeng.menu.implementations.MenuTypeBuilder: builds a menu type whose menus are created for a
// host found through a locator, on the server when opened and on the client from the locator it receives.
package appeng.menu.implementations;

import appeng.menu.AEBaseMenu;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.locator.MenuLocators;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import org.jetbrains.annotations.Nullable;

public final class MenuTypeBuilder<M extends AEBaseMenu, I> {
    private static final Map<MenuType<?>, MenuTypeBuilder<?, ?>> BUILT = new ConcurrentHashMap<>();

    private final MenuFactory<M, I> factory;
    private final Class<I> hostInterface;

    private MenuTypeBuilder(MenuFactory<M, I> factory, Class<I> hostInterface) {
        this.factory = factory;
        this.hostInterface = hostInterface;
    }

    public static <M extends AEBaseMenu, I> MenuTypeBuilder<M, I> create(MenuFactory<M, I> factory, Class<I> hostInterface) {
        return new MenuTypeBuilder<>(factory, hostInterface);
    }

    /**
     * Types here are shaped only by the factory and the host interface, while AE2's builder can
     * also set a menu title and send initial data after the locator.
     */
    public MenuType<M> buildUnregistered(ResourceLocation id) {
        MenuType<M> type = IMenuTypeExtension.create((containerId, inventory, data) -> {
            if (data == null) throw new IllegalStateException("Menu " + id + " needs its host locator");
            MenuHostLocator locator = MenuLocators.readFromPacket(data);
            M menu = create(containerId, inventory, locator);
            if (menu == null) throw new IllegalStateException("No host for menu " + id + " at " + locator);
            return menu;
        });
        BUILT.put(type, this);
        return type;
    }

    static @Nullable MenuTypeBuilder<?, ?> of(MenuType<?> type) {
        return BUILT.get(type);
    }

    @Nullable M create(int containerId, Inventory inventory, MenuHostLocator locator) {
        I host = locator.locate(inventory.player, hostInterface);
        if (host == null) return null;
        M menu = factory.create(containerId, inventory, host);
        menu.setLocator(locator);
        return menu;
    }

    @FunctionalInterface
    public interface MenuFactory<M, I> {
        M create(int containerId, Inventory inventory, I host);
    }

    /** Lets MenuOpener build server menus of a type this class built. */
    public static @Nullable AEBaseMenu createServerMenu(MenuType<?> type, int containerId, Inventory inventory, MenuHostLocator locator) {
        MenuTypeBuilder<?, ?> builder = of(type);
        return builder == null ? null : builder.create(containerId, inventory, locator);
    }
}
