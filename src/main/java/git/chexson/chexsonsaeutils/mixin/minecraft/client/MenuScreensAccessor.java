package git.chexson.chexsonsaeutils.mixin.minecraft.client;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// 读取 MenuScreens 私有的 SCREENS 注册表。
@Mixin(value = MenuScreens.class, remap = false)
public interface MenuScreensAccessor {
    @Accessor(value = "SCREENS", remap = false)
    @SuppressWarnings("unchecked")
    static Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> chexsonsaeutils$getScreens() {
        // Mixin replaces this body with a read of the static SCREENS field. Where the accessor is
        // not applied, the same field is read reflectively, so both give the same map.
        try {
            Field screens = MenuScreens.class.getDeclaredField("SCREENS");
            screens.setAccessible(true);
            return (Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>>) screens.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MenuScreens has no readable SCREENS field", e);
        }
    }
}
