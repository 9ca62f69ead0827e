// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a screen with a title and its widgets. Nothing is
// drawn, but clicks reach the widget under the mouse (which takes the focus), and key presses and typed characters
// reach the focused widget; a left press on a widget drags it until released. After each init, NeoForge's
// ScreenEvent.Init.Post lets listeners add widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Routes input to its widgets and posts only ScreenEvent.Init.Post after init, whereas NeoForge's
 * screen also posts ScreenEvent.Init.Pre before it; nothing is narrated.
 */
public abstract class Screen {
    protected final Component title;
    protected @Nullable Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(this, this::addRenderableWidget));
    }

    protected void init() {
    }

    public Component getTitle() {
        return title;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        focused = null;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    public void setFocused(@Nullable GuiEventListener widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : children) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0 || !dragging) return false;
        setDragging(false);
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : children) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Minecraft's screen checks shouldCloseOnEsc first and also moves the focus with Tab and
        // the arrow keys; this stub closes on every Escape and moves no focus.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    /** Whether a shift key is held on the client's keyboard. */
    public static boolean hasShiftDown() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && (minecraft.keyboardHandler.isKeyDown(340) || minecraft.keyboardHandler.isKeyDown(344));
    }

    /** Whether a control key is held on the client's keyboard. */
    public static boolean hasControlDown() {
        // On macOS Minecraft checks the command keys here instead; this stub always checks the
        // control keys.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && (minecraft.keyboardHandler.isKeyDown(341) || minecraft.keyboardHandler.isKeyDown(345));
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
