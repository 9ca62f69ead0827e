/*
 * Client screen for a transmitter menu that draws status, priority, a paged list of remote orders
 * and fixed hint lines, all read from fields on the menu. Buttons send changes back through menu
 * calls: priority steps of 10 kept within plus or minus 100000, page steps, and the actions
 * "pause", "retry" and "cancel". The configuration buttons share one list so that each frame
 * enables them only while the menu reports editable. The two page buttons are not in that list and
 * stay active. Hovering over the shortened status line shows the full status.
 */
package git.chexson.chexsonsaeutils.client.gui.patterntransmitter;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;

import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PatternTransmitterScreen extends AEBaseScreen<PatternTransmitterMenu> {
    /**
     * Holds only the buttons whose active state follows menu.editable.
     */
    private final List<Button> configuration = new ArrayList<>();
    private Button pause;

    public PatternTransmitterScreen(PatternTransmitterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc("/screens/pattern_transmitter.json"));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again each time the screen is rebuilt, so the list is cleared to drop buttons
        // from the earlier build.
        configuration.clear();
        // The limit is worked out from the current menu.priority: at -99995, max(-100000, -100005)
        // sends -100000.
        configuration.add(addRenderableWidget(Button.builder(Component.literal("优先级 −"), b -> menu.setPriority(Math.max(-100000, menu.priority - 10))).bounds(leftPos + 184, topPos + 28, 73, 20).build()));
        configuration.add(addRenderableWidget(Button.builder(Component.literal("优先级 ＋"), b -> menu.setPriority(Math.min(100000, menu.priority + 10))).bounds(leftPos + 263, topPos + 28, 73, 20).build()));
        // This button is also kept in its own field so its label can change each frame, and it is
        // added to the list so it is disabled while read-only.
        pause = addRenderableWidget(Button.builder(Component.literal("暂停"), b -> menu.action("pause")).bounds(leftPos + 184, topPos + 53, 73, 20).build());
        configuration.add(pause);
        configuration.add(addRenderableWidget(Button.builder(Component.literal("重试 / 确认网络"), b -> menu.action("retry")).bounds(leftPos + 263, topPos + 53, 89, 20).build()));
        configuration.add(addRenderableWidget(Button.builder(Component.literal("取消生产"), b -> menu.action("cancel")).bounds(leftPos + 263, topPos + 78, 89, 20).build()));
        // These two page buttons stay outside the configuration list and remain usable in
        // read-only mode.
        addRenderableWidget(Button.builder(Component.literal("上一页"), b -> menu.setPage(menu.page - 1)).bounds(leftPos + 184, topPos + 212, 73, 20).build());
        addRenderableWidget(Button.builder(Component.literal("下一页"), b -> menu.setPage(menu.page + 1)).bounds(leftPos + 263, topPos + 212, 73, 20).build());
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Runs before every frame, so the buttons follow the menu's current editable flag.
        configuration.forEach(b -> b.active = menu.editable);
        // The null check covers any frame before init has assigned the pause button; the label
        // changes with menu.paused.
        if (pause != null) pause.setMessage(Component.literal(menu.paused ? "恢复接单" : "暂停接单"));
    }

    @Override
    public void drawFG(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        graphics.drawString(font, "背面 A → 正面 B", 8, 18, 0x404040, false);
        // The status is cut to 132 pixels, and render shows the full text on hover.
        graphics.drawString(font, "状态：" + font.plainSubstrByWidth(menu.status, 132), 8, 38, 0x404040, false);
        graphics.drawString(font, "输出标记过滤（空表 = 全部）", 8, 49, 0x404040, false);
        graphics.drawString(font, "优先级 " + menu.priority + (menu.editable ? "" : " · 只读"), 184, 10, 0x404040, false);
        // The page is shown counting from one, so page 0 of 3 reads "1 / 3".
        graphics.drawString(font, "远程订单 " + (menu.page + 1) + " / " + menu.pages, 8, 108, 0x404040, false);
        int row = 0;
        // Each line of menu.orders gets its own row, 10 pixels apart from y 119 and cut to 337
        // pixels, so the number of rows follows the number of lines.
        for (String line : menu.orders.split("\n")) {
            graphics.drawString(font, font.plainSubstrByWidth(line, 337), 8, 119 + row++ * 10, 0x404040, false);
        }
        graphics.drawString(font, "多来源分流；提交后固定来源", 184, 165, 0x707070, false);
        graphics.drawString(font, "取消生产后，缓冲仍交付至 B", 184, 185, 0x707070, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Full status text as a tooltip over the truncated status line
        if (mouseX >= leftPos + 8 && mouseX < leftPos + 172 && mouseY >= topPos + 36 && mouseY < topPos + 48) {
            // It is drawn after super.render so it sits on top, and it wraps the full status at
            // 260 pixels.
            graphics.renderTooltip(font, font.split(Component.literal(menu.status), 260), mouseX, mouseY);
        }
    }
}
