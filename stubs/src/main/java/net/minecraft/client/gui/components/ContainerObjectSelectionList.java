// Stand-in for Minecraft's net.minecraft.client.gui.components.ContainerObjectSelectionList: a list whose rows hold
// widgets of their own; a click on a row goes to the row's widget under the mouse, which takes the row's focus.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

import org.jetbrains.annotations.Nullable;

/**
 * Passes only clicks and releases to a row's widgets; unlike Minecraft's rows, a row here gives
 * its focused child no key presses, typed characters or drags.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        private @Nullable GuiEventListener focusedChild;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            for (GuiEventListener child : children()) {
                if (child.mouseClicked(mouseX, mouseY, button)) {
                    if (focusedChild != null && focusedChild != child) focusedChild.setFocused(false);
                    focusedChild = child;
                    child.setFocused(true);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            return focusedChild != null && focusedChild.mouseReleased(mouseX, mouseY, button);
        }
    }
}
