package git.chexson.chexsonsaeutils.mixin.minecraft.client;

import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// 读取 MenuScreens 私有的 SCREENS 注册表。
@Mixin(value = MenuScreens.class, remap = false)
public interface MenuScreensAccessor {
    @Accessor(value = "SCREENS", remap = false)
    static Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> chexsonsaeutils$getScreens() {
        // Mixin replaces this body with a read of the static SCREENS field. Reaching the throw
        // means the accessor was not applied.
        throw new AssertionError("mixin accessor; body replaced at transform time");
    }
}
