// Stand-in for AE2's appeng.client.gui.AEBaseScreen: the screen of an AE2 menu, laid out from its style document: its
// image has the size of the document's background; init places the menu's slots by semantic, the widgets by id and the
// left toolbar's buttons down the image's left edge, beside it. The texts the document names hold what the screen sets
// into them, and each frame (and, with no frames drawn here, each tick) runs the update hooks first. A frame draws the
// background, the widgets and slots, then the foreground, and shows the tooltip of a tooltip widget under the mouse.
package appeng.client.gui;

import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.ITooltip;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    protected final ScreenStyle style;
    protected final WidgetContainer widgets;
    private final List<Button> leftToolbar = new ArrayList<>();
    private final Map<String, Component> textContent = new HashMap<>();

    public AEBaseScreen(T menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title);
        this.style = style;
        this.widgets = new WidgetContainer(style);
        this.imageWidth = style.background().getWidth();
        this.imageHeight = style.background().getHeight();
    }

    @Override
    protected void init() {
        super.init();
        style.slots().forEach((semantic, position) -> {
            var slots = menu.getSlots(new SlotSemantic(semantic));
            for (int i = 0; i < slots.size(); i++) {
                slots.get(i).x = position.x(i);
                slots.get(i).y = position.y(i);
            }
        });
        widgets.populateScreen(this::addRenderableWidget, new Rect2i(leftPos, topPos, imageWidth, imageHeight), this);
        for (int i = 0; i < leftToolbar.size(); i++) {
            Button button = leftToolbar.get(i);
            button.setX(leftPos - button.getWidth() - 2);
            button.setY(topPos + 8 + i * (button.getHeight() + 2));
            addRenderableWidget(button);
        }
    }

    /** The areas this screen takes beyond its image (its left toolbar), which overlays such as JEI keep clear of. */
    public List<Rect2i> getExclusionZones() {
        List<Rect2i> zones = new ArrayList<>();
        for (Button button : leftToolbar) zones.add(new Rect2i(button.getX(), button.getY(), button.getWidth(), button.getHeight()));
        return zones;
    }

    /** The widget that has the focus once the screen is laid out, so typing goes to it. */
    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    protected Player getPlayer() {
        return menu.getPlayer();
    }

    protected <B extends Button> B addToLeftToolbar(B button) {
        leftToolbar.add(button);
        return button;
    }

    protected void setTextContent(String id, Component content) {
        if (!style.getText().containsKey(id)) throw new IllegalArgumentException("The style document has no text " + id);
        textContent.put(id, content);
    }

    /** What the text {@code id} of the style document shows now, if anything was set into it. */
    public @Nullable Component getTextContent(String id) {
        return textContent.get(id);
    }

    protected void updateBeforeRender() {
    }

    /** Draws the screen's own foreground, with {@code offsetX}/{@code offsetY} the screen's corner. */
    public void drawFG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateBeforeRender();
        widgets.updateBeforeRender();
        drawBG(graphics, leftPos, topPos, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        drawFG(graphics, leftPos, topPos, mouseX, mouseY);
        textContent.forEach((id, text) -> graphics.drawString(font, text.getString(), leftPos + style.getText().get(id).left(),
                topPos + style.getText().get(id).top(), 0x404040, false));
        for (AbstractWidget widget : children()) {
            if (widget instanceof ITooltip tooltip && tooltip.isTooltipAreaVisible() && contains(tooltip.getTooltipArea(), mouseX, mouseY)) {
                graphics.renderComponentTooltip(font, tooltip.getTooltipMessage(), mouseX, mouseY);
            }
        }
    }

    private static boolean contains(Rect2i area, int x, int y) {
        return x >= area.getX() && y >= area.getY() && x < area.getX() + area.getWidth() && y < area.getY() + area.getHeight();
    }

    /** Draws the screen's own background, with {@code offsetX}/{@code offsetY} the screen's corner. */
    public void drawBG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTicks) {
    }

    /** Fills the rectangle (relative to the screen's image) with the ARGB colour. */
    protected void fillRect(GuiGraphics graphics, Rect2i rect, int color) {
        graphics.fill(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), color);
    }

    @Override
    protected void containerTick() {
        updateBeforeRender();
        widgets.updateBeforeRender();
    }
}
