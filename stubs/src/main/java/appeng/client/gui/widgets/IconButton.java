// Stand-in for AE2's appeng.client.gui.widgets.IconButton: a small square button showing an icon (only drawn), with
// its message as tooltip, hidden while not visible.
package appeng.client.gui.widgets;

import appeng.client.gui.Icon;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class IconButton extends Button implements ITooltip {
    public IconButton(OnPress onPress) {
        super(0, 0, 16, 16, Component.empty(), onPress);
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        this.active = visible;
    }

    protected abstract @Nullable Icon getIcon();

    @Override
    public List<Component> getTooltipMessage() {
        return List.of(getMessage());
    }

    @Override
    public Rect2i getTooltipArea() {
        return new Rect2i(getX(), getY(), width, height);
    }

    @Override
    public boolean isTooltipAreaVisible() {
        return visible;
    }
}
