/*
 * Shows a paged, searchable list of crafting-source rows that the server works out for one open
 * menu, with the selected row's wrapped details in a right-hand column. Every search, filter
 * toggle, page change, refresh and init sends a request tagged with a fresh query id. accept keeps
 * a response only when both its menu id and its query id match the latest ones, so late answers to
 * older requests are dropped. Accepting a response resets the selection and both scroll offsets.
 */
package git.chexson.chexsonsaeutils.client.gui.patterntransmitter;

import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class RemotePreviewScreen extends Screen {
    /**
     * Static counter, so query ids stay unique across every instance of this screen and a response
     * meant for another screen cannot match.
     */
    private static final AtomicLong QUERIES = new AtomicLong();
    private final Screen parent;
    private final int menuId;
    private EditBox search;
    /**
     * Kept outside the edit box because init rebuilds every widget; the box is refilled from here,
     * and requests send this last submitted text rather than whatever is typed.
     */
    private String searchText = "";
    private boolean problemsOnly;
    private RemotePreviewPayload.Response response;
    private long query;
    private int page;
    private int selected;
    private int detailScroll;
    private int listScroll;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private String message = "正在计算来源计划…";

    public RemotePreviewScreen(Screen parent, int menuId) {
        super(Component.literal("远程合成预览"));
        this.parent = parent;
        this.menuId = menuId;
    }

    @Override
    protected void init() {
        // Panel is capped at 700 by 420, otherwise keeps a 10 px margin on each side, then is
        // centred; e.g. a 480 by 270 window gives a 460 by 250 panel at left 10, top 10.
        panelWidth = Math.min(700, width - 20);
        panelHeight = Math.min(420, height - 20);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        search = new EditBox(font, left + 8, top + 28, panelWidth - 16, 20, Component.literal("搜索来源或产物"));
        search.setMaxLength(128);
        search.setValue(searchText);
        addRenderableWidget(search);
        addRenderableWidget(Button.builder(Component.literal("搜索"), b -> {
            searchText = search.getValue();
            page = 0;
            request();
        }).bounds(left + 8, top + 52, 50, 20).build());
        // The label names the mode a click switches to and is worked out from problemsOnly, so it
        // stays right when init runs again.
        addRenderableWidget(Button.builder(Component.literal(problemsOnly ? "全部状态" : "仅问题"), b -> {
            problemsOnly = !problemsOnly;
            page = 0;
            request();
            b.setMessage(Component.literal(problemsOnly ? "全部状态" : "仅问题"));
        }).bounds(left + 64, top + 52, 64, 20).build());
        addRenderableWidget(Button.builder(Component.literal("刷新"), b -> request(true)).bounds(left + 134, top + 52, 50, 20).build());
        addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose()).bounds(left + panelWidth - 78, top + 52, 68, 20).build());
        addRenderableWidget(Button.builder(Component.literal("上一页"), b -> {
            page = Math.max(0, page - 1);
            request();
        }).bounds(left + 8, top + panelHeight - 26, 68, 20).build());
        addRenderableWidget(Button.builder(Component.literal("下一页"), b -> {
            if (response != null) {
                // Clamped to the last page of the latest response; with no response yet the page
                // is left as is and the same request is sent again.
                page = Math.min(response.pages() - 1, page + 1);
            }
            request();
        }).bounds(left + 82, top + panelHeight - 26, 68, 20).build());
        addRenderableWidget(Button.builder(Component.literal("复制精确数量"), b -> {
            if (response != null && !response.rows().isEmpty()) {
                // Copies the full amount string, which the list row may cut to the column width.
                minecraft.keyboardHandler.setClipboard(response.rows().get(selected).amount());
            }
        }).bounds(left + panelWidth - 124, top + panelHeight - 26, 116, 20).build());
        // Each init, including one after a resize, asks the server again with the current page,
        // search and filter.
        request();
    }

    private void request() {
        request(false);
    }

    private void request(boolean refresh) {
        // A new id is taken before sending, so any response still in flight for an earlier request
        // fails the check in accept.
        query = QUERIES.incrementAndGet();
        message = "正在计算来源计划…";
        PacketDistributor.sendToServer(new RemotePreviewPayload.Request(menuId, query, page, searchText, problemsOnly, refresh));
    }

    public void accept(RemotePreviewPayload.Response value) {
        if (value.menuId() != menuId || value.queryId() != query) {
            return;
        }
        response = value;
        // The page comes from the response rather than from the request, so the paging buttons and
        // the footer work from the page actually returned.
        page = value.page();
        // The row count may have changed, so selection and offsets go back to zero rather than
        // point past the new rows.
        selected = 0;
        detailScroll = 0;
        listScroll = 0;
        message = value.message();
    }

    @Override
    public void tick() {
        // Closes with no screen, not back to parent, once the player has no container open with
        // this menu's id.
        if (minecraft.player == null || minecraft.player.containerMenu.containerId != menuId) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter or keypad Enter submits the search while the search box is focused
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && search.isFocused()) {
            searchText = search.getValue();
            page = 0;
            request();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Rows are 31 px tall from top+92 to 44 px above the panel bottom; the hit row is
        // listScroll plus the offset divided by 31, e.g. a click 70 px below top+92 with
        // listScroll 3 selects row 5, capped at the last row.
        int column = Math.max(120, panelWidth / 2);
        if (button == 0 && response != null && !response.rows().isEmpty() && x >= left + 8 && x < left + column && y >= top + 92 && y < top + panelHeight - 44) {
            selected = Math.min(response.rows().size() - 1, listScroll + (int) (y - top - 92) / 31);
            detailScroll = 0;
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (response != null && !response.rows().isEmpty()) {
            if (x < left + panelWidth / 2) {
                // One row per wheel notch, clamped so (panelHeight-136)/31 rows stay filled; at
                // panelHeight 420 that is 9, so 12 rows allow offsets 0 to 3.
                listScroll = Math.max(0, Math.min(Math.max(0, response.rows().size() - Math.max(1, (panelHeight - 136) / 31)), listScroll - (int) dy));
            } else {
                List<FormattedCharSequence> lines = wrappedDetails(response.rows().get(selected));
                // Details move three lines per notch, clamped to lines.size() minus
                // (panelHeight-136)/10, which is 28 lines at panelHeight 420.
                detailScroll = Math.max(0, Math.min(Math.max(0, lines.size() - (panelHeight - 136) / 10), detailScroll - (int) dy * 3));
            }
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    private List<FormattedCharSequence> wrappedDetails(RemotePreviewPayload.Row row) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : row.details()) {
            // Each detail string wraps to half the panel width less 26 px, but never below 60 px,
            // so one detail can take several lines.
            lines.addAll(font.split(Component.literal(line), Math.max(60, panelWidth / 2 - 26)));
        }
        return lines;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFFE0E0E0);
        graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 23, 0xFF304A58);
        graphics.drawString(font, title, left + 8, top + 8, 0xFFFFFF, false);
        graphics.drawString(font, font.plainSubstrByWidth(message, panelWidth - 16), left + 8, top + 78, 0x404040, false);
        int column = panelWidth / 2;
        graphics.fill(left + column, top + 91, left + column + 1, top + panelHeight - 44, 0xFF909090);
        if (response != null) {
            for (int i = listScroll; i < response.rows().size(); i++) {
                RemotePreviewPayload.Row row = response.rows().get(i);
                int y = top + 92 + (i - listScroll) * 31;
                // Stops at the first row whose 30 px would pass the list bottom at
                // top+panelHeight-44, which leaves nine rows when panelHeight is 420.
                if (y + 30 > top + panelHeight - 44) {
                    break;
                }
                if (i == selected) {
                    graphics.fill(left + 6, y, left + column - 5, y + 30, 0xFFC1D7DF);
                }
                graphics.drawString(font, font.plainSubstrByWidth(row.source(), column - 20), left + 9, y + 2, 0x404040, false);
                graphics.drawString(font, font.plainSubstrByWidth(row.output() + " × " + row.amount(), column - 20), left + 9, y + 12, 0x202020, false);
                // A status holding the marker 缺料 is drawn red; any other status is drawn
                // blue-grey.
                graphics.drawString(font, font.plainSubstrByWidth(row.status(), column - 20), left + 9, y + 22, row.status().contains("缺料") ? 0x982020 : 0x305070, false);
            }
            if (!response.rows().isEmpty()) {
                List<FormattedCharSequence> lines = wrappedDetails(response.rows().get(selected));
                // Lines start at detailScroll and are 10 px apart, drawn only while each one ends
                // inside panelHeight-136 px.
                for (int i = detailScroll; i < lines.size() && (i - detailScroll + 1) * 10 < panelHeight - 136; i++) {
                    graphics.drawString(font, lines.get(i), left + column + 9, top + 96 + (i - detailScroll) * 10, 0x404040, false);
                }
            }
            // The page is shown one-based, e.g. page 0 of 3 reads 1 / 3.
            graphics.drawString(font, (response.page() + 1) + " / " + response.pages() + " · 两栏可滚动", left + 8, top + panelHeight - 38, 0x404040, false);
        }
        super.render(graphics, mouseX, mouseY, partial);
    }
}
