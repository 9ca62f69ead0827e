package git.chexson.chexsonsaeutils.menu.implementations;

import git.chexson.chexsonsaeutils.parts.automation.model.MultiLevelEmitterDefinition;

import java.util.Objects;

import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

/**
 * The client's binding between the emitter screen and its menu: the screen hands each threshold it commits to the
 * callback registered here for the menu's type.
 */
public final class MultiLevelEmitterScreen {
    @Nullable
    private static volatile Binding binding;

    private MultiLevelEmitterScreen() {
    }

    public static void registerClientBindings(MenuType<MultiLevelEmitterMenu.RuntimeMenu> menuType, ThresholdCommitter committer) {
        binding = new Binding(Objects.requireNonNull(menuType), Objects.requireNonNull(committer));
    }

    public static String registrationKey() {
        return MultiLevelEmitterDefinition.SCREEN_BINDING_KEY;
    }

    public static boolean hasClientBindingsRegistered() {
        return binding != null;
    }

    /** Passes a committed threshold to the registered callback; without one bound for the menu's type it is refused. */
    public static void commitThreshold(MultiLevelEmitterMenu.RuntimeMenu menu, int slotIndex, long threshold, long maxValue) {
        Binding current = binding;
        if (current == null || current.menuType() != menu.getType()) {
            throw new IllegalStateException("多级发信器客户端绑定未注册: " + registrationKey());
        }
        current.committer().commit(menu, slotIndex, threshold, maxValue);
    }

    @FunctionalInterface
    public interface ThresholdCommitter {
        void commit(MultiLevelEmitterMenu.RuntimeMenu menu, int slotIndex, long threshold, long maxValue);
    }

    private record Binding(MenuType<MultiLevelEmitterMenu.RuntimeMenu> menuType, ThresholdCommitter committer) {
    }
}
