// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSelectionList: a scrolling list of rows of one
// height, each row spanning the row width centred in the list. A frame renders the rows inside the list's bounds
// (the one under the mouse as hovered); a click goes to the row under the mouse. Nothing is drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Draws nothing and has no scrollbar to grab, unlike Minecraft's list, which also draws its
 * background and scrollbar and lets the scrollbar be dragged.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    private static final int PADDING = 4;
    protected final Minecraft minecraft;
    protected final int itemHeight;
    protected boolean centerListVertically = true;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        scrollAmount = Math.max(0, Math.min(getMaxScroll(), scroll));
    }

    public int getMaxScroll() {
        return Math.max(0, entries.size() * itemHeight + PADDING - height);
    }

    /** The top of a row: rows start below the padding, or centred while they do not fill the list. */
    protected int getRowTop(int index) {
        int content = entries.size() * itemHeight;
        int offset = centerListVertically && content < height ? (height - content) / 2 : PADDING;
        return getY() + offset - (int) scrollAmount + index * itemHeight;
    }

    protected @Nullable E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft();
        if (mouseX < left || mouseX >= left + getRowWidth() || mouseY < getY() || mouseY >= getY() + height) return null;
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (mouseY >= top && mouseY < top + itemHeight) return entries.get(i);
        }
        return null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        // Minecraft's list also makes a row that takes the click its focused child and starts a
        // drag; this stub only passes the click to the row.
        return entry != null && entry.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < entries.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight < getY() || top > getY() + height) continue;
            E entry = entries.get(i);
            entry.render(graphics, i, top, getRowLeft(), getRowWidth(), itemHeight - PADDING, mouseX, mouseY,
                    entry == hovered, partialTick);
        }
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /**
         * A row keeps no link to its list, so its isMouseOver stays the interface's false, whereas
         * in Minecraft a row is over the mouse when its list finds it there.
         */
        private boolean focused;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
