/*
 * Draws the crafting plan graph of the parent craft-confirm screen as a pannable, zoomable canvas,
 * with search, node details and PNG export. Each frame, render first calls refresh, which rebuilds
 * the material graph, layout, routes and labels only when the menu's plan yields a different graph
 * instance. It then eases zoom and pan toward their targets and draws edges, nodes, widgets, the
 * detail panel and tooltips. Selection flows through focus and select: focus centres the view and
 * opens details, while select recomputes the highlight, the edge draw order and the detail rows
 * that the other methods read. Export snapshots the graph, writes the PNG on a background pool,
 * and reports back on the client thread.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEKey;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.AESubScreen;
import appeng.client.gui.me.crafting.CraftConfirmScreen;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.sun.jna.Platform;

import git.chexson.chexsonsaeutils.client.gui.matrix.PatternSearchMatcher;
import git.chexson.chexsonsaeutils.client.integration.jech.JechPatternSearchMatcherImpl;
import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphHighlight;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphLayout;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphMaterials;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphRoutes;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;

/** 被动只读的确认页面子屏幕；仅执行客户端布局选择与快照导出。 */
public final class PlanGraphScreen extends AESubScreen<CraftConfirmMenu, CraftConfirmScreen> {
    /**
     * 延迟加载 jech 适配器：对 {@link JechPatternSearchMatcherImpl} 的引用关在此内部类中，
     * 只有 jecharacters 已加载时才会访问它。
     */
    private static final class JechHolder {
        static PatternSearchMatcher create() { return new JechPatternSearchMatcherImpl(); }
    }

    /**
     * Raw graph last read from the plan. refresh compares the next one against it by reference, so
     * derived state is rebuilt only when the instance changes.
     */
    private PlanGraph sourceGraph = PlanGraph.EMPTY;
    /**
     * Derived from sourceGraph. Its graph is the one that every node, edge, label and position
     * index in this screen refers to.
     */
    private PlanGraphMaterials materials = PlanGraphMaterials.create(PlanGraph.EMPTY);
    private PlanGraph graph = PlanGraph.EMPTY;
    /**
     * Node positions in layout units. A node occupies a 30-unit square, which is scaled by zoom on
     * screen.
     */
    private PlanGraphLayout layout = PlanGraphLayout.create(graph);
    /**
     * Per-edge routes indexed like graph.edges(). Detailed routes are drawn with arrows at high
     * zoom, and overview routes fade in as zoom drops.
     */
    private List<PlanGraphRoutes.Route> routes = List.of();
    private List<PlanGraphRoutes.Route> overviewRoutes = List.of();
    /**
     * Edge indices in the order they are drawn; select recomputes this whenever the highlight
     * changes.
     */
    private List<Integer> lineOrder = List.of();
    private PlanGraphHighlight highlight = PlanGraphHighlight.create(PlanGraph.EMPTY, -1, false);
    /**
     * When true, select asks PlanGraphHighlight for the chain around the selection, and chain
     * members get their own border colour. Shift-click sets it and focus clears it.
     */
    private boolean chainHighlight;
    private boolean pressedShift;
    // 同样只在确认 GUI 打开时构造，避免非 jech 环境求值适配器。
    private final PatternSearchMatcher matcher = ModList.get().isLoaded("jecharacters") ? JechHolder.create() : String::contains;
    private EditBox search;
    /**
     * Node indices whose label plus id contain every search word. matchIndex points into this list
     * and is -1 before the first step.
     */
    private final List<Integer> matches = new ArrayList<>();
    /**
     * Display names cached per node index by refresh, so that search, tooltips and details read
     * names by index.
     */
    private final List<String> labels = new ArrayList<>();
    private int selected = -1;
    private int matchIndex = -1;
    /**
     * Current view transform, where screen = pan + layout × zoom. animateZoom eases these toward
     * the target fields, and resetMotion copies current into target to stop the easing.
     */
    private double zoom = 1.0, panX, panY = 40;
    private double zoomTarget = 1.0, panTargetX, panTargetY = 40;
    private long lastFrame = System.nanoTime();
    private boolean dragging;
    /**
     * Node under the cursor at press time, recorded for the left button only. It is consumed on
     * release if the drag stayed under 3 pixels.
     */
    private int pressedNode = -1;
    private double dragDistance;
    private boolean exporting;
    private boolean detailsOpen;
    private int detailScroll;
    /**
     * One detail-panel row. target is the node index a click jumps to, or -1 for plain text.
     */
    private record Detail(String text, int target) {}
    private final List<Detail> details = new ArrayList<>();
    /**
     * Height of the toolbar strip: the search box sits at y 8, the buttons at y 32 and the status
     * text at y 54, and the canvas starts below it.
     */
    private int canvasTop = 62;
    private String notice = "";

    public PlanGraphScreen(CraftConfirmScreen parent) {
        super(parent, "/screens/chexson_plan_graph.json");
    }

    /**
     * Reports the whole screen as an exclusion zone, so anything that honours AE exclusion zones
     * keeps off the graph.
     */
    @Override public List<Rect2i> getExclusionZones() { return List.of(new Rect2i(0, 0, width, height)); }

    private static Component text(String key) { return Component.translatable("gui.chexsonsaeutils.graph." + key); }

    /**
     * Runs on open and on resize. Widgets are rebuilt from scratch, the typed query is carried
     * over, and the view is refit to the new size.
     */
    @Override protected void init() {
        super.init();
        clearWidgets();
        // search is null only on the first init, and the query must be read before a new box
        // replaces it.
        String query = search == null ? "" : search.getValue();
        search = addRenderableWidget(new EditBox(font, 8, 8, Math.max(40, width - 16), 20, text("search")));
        search.setHint(text("search"));
        search.setResponder(this::find);
        // Eight equal buttons share the width minus margins, with 2-pixel gaps. At width 424, w is
        // 50 and the buttons start at x 8, 60, 112 and so on.
        int w = Math.max(20, (width - 24) / 8);
        button(8, w, "previous", () -> next(-1));
        button(10 + w, w, "next", () -> next(1));
        button(12 + 2 * w, w, "missing", this::missing);
        button(14 + 3 * w, w, "fit", this::fit);
        button(16 + 4 * w, w, "target", () -> { if (!graph.nodes().isEmpty()) focus(0); });
        // Copies the same count the node label shows (see amount), and only when a node is
        // selected.
        button(18 + 5 * w, w, "copy", () -> { if (selected >= 0) minecraft.keyboardHandler.setClipboard(amount(graph.nodes().get(selected)).toString()); });
        button(20 + 6 * w, w, "export", this::export);
        button(22 + 7 * w, w, "back", this::returnToParent);
        // refresh needs the new search box because it calls find. Restoring the query afterwards
        // runs find again through the responder, against the current graph.
        refresh();
        search.setValue(query);
        fit();
    }

    /** 在工具栏添加一个 {@link PlanGraphButton}。 */
    private void button(int x, int w, String key, Runnable action) {
        addRenderableWidget(new PlanGraphButton(x, 32, w, text(key), action));
    }

    /**
     * Returns at once while the plan still yields the same graph instance, and a summary that is
     * not enhanced shows the empty graph. Otherwise, derived state is rebuilt in dependency order:
     * materials, then layout, then routes. The selection is cleared because old indices no longer
     * apply, and search and fit run again.
     */
    private void refresh() {
        CraftingPlanSummary summary = menu.getPlan();
        PlanGraph next = summary instanceof EnhancedCraftingPlanSummary enhanced ? enhanced.chexsonsaeutils$graph() : PlanGraph.EMPTY;
        if (next == sourceGraph) return;
        sourceGraph = next;
        materials = PlanGraphMaterials.create(next);
        graph = materials.graph();
        layout = PlanGraphLayout.create(graph);
        routes = PlanGraphRoutes.create(graph, layout);
        overviewRoutes = PlanGraphRoutes.createOverview(graph, layout);
        select(-1, false);
        labels.clear();
        for (PlanGraph.Node node : graph.nodes()) labels.add(node.key().getDisplayName().getString());
        notice = graph.problem();
        find(search.getValue());
        fit();
    }

    private String name(int i) { return labels.get(i); }

    /**
     * Matches are node indices in graph order, and a query of only whitespace leaves no results.
     * The first match is focused at once, because next(1) moves matchIndex from -1 to 0.
     */
    private void find(String query) {
        matches.clear();
        matchIndex = -1;
        query = query.trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            for (int i = 0; i < graph.nodes().size(); i++) {
                PlanGraph.Node n = graph.nodes().get(i);
                // Name and id are joined, so one word may hit either one. For example, the query
                // "iron ing" needs both words somewhere in the combined text.
                String candidate = (name(i) + " " + n.key().getId()).toLowerCase(Locale.ROOT);
                boolean match = true;
                // 每个搜索词都必须在名称或 ID 中匹配。
                for (String word : query.split("\\s+"))
                    if (!matcher.contains(candidate, word)) { match = false; break; }
                if (match) matches.add(i);
            }
        }
        if (!matches.isEmpty()) next(1);
    }

    /**
     * Steps through matches cyclically. floorMod wraps -1 to the last entry, so stepping back from
     * the first match lands on the last one.
     */
    private void next(int direction) {
        if (matches.isEmpty()) return;
        matchIndex = Math.floorMod(matchIndex + direction, matches.size());
        focus(matches.get(matchIndex));
    }

    /**
     * Scans forward from the selection, wrapping around, for the next node with a positive
     * shortfall. Since j runs 1..size, the selected node itself is checked last, and with nothing
     * selected (-1) the scan starts at node 0. An empty graph skips the loop and shows the
     * no-missing notice.
     */
    private void missing() {
        for (int j = 1; j <= graph.nodes().size(); j++) {
            int i = Math.floorMod(selected + j, graph.nodes().size());
            if (graph.nodes().get(i).missing().signum() > 0) { focus(i); return; }
        }
        notice = text("no_missing").getString();
    }

    /**
     * Selects the node with details open, then centres it. select runs before the pan maths
     * because opening the panel narrows canvasRight. Zoom is raised to at least 1, and the +15
     * aims at the centre of the 30-unit node square. resetMotion cancels any easing that would
     * pull the view away.
     */
    private void focus(int i) {
        chainHighlight = false;
        selected = i;
        PlanGraphLayout.Position p = layout.positions().get(i);
        select(i, true);
        zoom = Math.max(zoom, 1);
        panX = canvasRight() / 2.0 - (p.x() + 15) * zoom;
        panY = (height + canvasTop) / 2.0 - (p.y() + 15) * zoom;
        resetMotion();
    }

    /**
     * The detail panel takes min(230, width/2) on the right, but only while it is open with a
     * selection. For example, width 400 leaves a canvas 200 wide.
     */
    private int canvasRight() { return detailsOpen && selected >= 0 ? width - Math.min(230, width / 2) : width; }

    /**
     * Recomputes everything that depends on the selection: the highlight, the edge draw order and
     * the detail rows. The rows are the count line, then amount, stored and short for materials,
     * then one clickable row per edge touching the node, pointing at its neighbour, then the
     * recipes that materials gives for it. Index -1 clears the selection and closes the panel.
     */
    private void select(int i, boolean open) {
        selected = i;
        highlight = PlanGraphHighlight.create(graph, selected, chainHighlight);
        lineOrder = PlanGraphLinePixels.order(graph, highlight);
        detailsOpen = open && i >= 0;
        detailScroll = 0;
        details.clear();
        if (i < 0) return;
        PlanGraph.Node n = graph.nodes().get(i);
        details.add(new Detail(text(n.pattern() ? "times" : "quantity").getString() + ": " + amount(n), -1));
        if (!n.pattern()) {
            details.add(new Detail(text("amount").getString() + ": " + n.amount(), -1));
            details.add(new Detail(text("stored").getString() + ": " + n.stored(), -1));
            details.add(new Detail(text("short").getString() + ": " + n.missing(), -1));
        }
        for (int edge = 0; edge < graph.edges().size(); edge++) {
            PlanGraph.Edge e = graph.edges().get(edge);
            if (e.from() == i || e.to() == i) {
                int neighbor = e.from() == i ? e.to() : e.from();
                details.add(new Detail(relationText(edge, i), neighbor));
            }
        }
        for (PlanGraph.Node recipe : materials.recipesFor(i))
            details.add(new Detail(text("pattern").getString() + ": " + recipe.key().getDisplayName().getString() + " · " + text("times").getString() + ": " + recipe.amount(), -1));
    }

    /**
     * Materials with no positive amount show stored plus missing instead; for example, amount 0,
     * stored 5 and missing 3 give 8. Pattern nodes show their amount.
     */
    private static BigInteger amount(PlanGraph.Node n) {
        return !n.pattern() && n.amount().signum() <= 0 ? n.stored().add(n.missing()) : n.amount();
    }

    /**
     * Picks the zoom that fits the whole layout in the canvas with margins, clamped to 0.025..1.5,
     * then centres the layout. For example, canvas width 424 and layout width 800 give 400 / 800 =
     * 0.5, unless the height ratio is smaller. The view jumps without easing.
     */
    private void fit() {
        zoom = Math.max(0.025, Math.min(1.5, Math.min((canvasRight() - 24.0) / layout.width(), (height - canvasTop - 36.0) / layout.height())));
        panX = (canvasRight() - layout.width() * zoom) / 2;
        panY = canvasTop + (height - canvasTop - 24 - layout.height() * zoom) / 2;
        resetMotion();
    }

    private void resetMotion() { zoomTarget = zoom; panTargetX = panX; panTargetY = panY; lastFrame = System.nanoTime(); }

    /**
     * Exponential easing toward the targets that does not depend on frame rate. At 60 frames per
     * second, elapsed is about 0.0167 s and each step covers about 0.31 of the remaining gap.
     * elapsed is capped at 0.1 s (a step of about 0.89), so a long pause still eases rather than
     * snapping.
     */
    private void animateZoom() {
        long now = System.nanoTime();
        double elapsed = Math.min(0.1, (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        double step = 1 - Math.exp(-22 * elapsed);
        zoom += (zoomTarget - zoom) * step;
        panX += (panTargetX - panX) * step;
        panY += (panTargetY - panY) * step;
        // Snaps once within tolerance, so the values settle exactly instead of creeping on
        // forever.
        if (Math.abs(zoomTarget - zoom) < 1.0e-5 && Math.abs(panTargetX - panX) < 0.01 && Math.abs(panTargetY - panY) < 0.01) {
            zoom = zoomTarget; panX = panTargetX; panY = panTargetY;
        }
    }

    /**
     * Order matters here. refresh and easing come first so the frame uses current data, then the
     * canvas content is drawn under a scissor, then widgets, the detail panel, status text and the
     * hover tooltip go on top.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        refresh();
        animateZoom();
        g.fill(0, 0, width, height, 0xFF111820);
        g.fill(0, 0, width, canvasTop, 0xFF202A33);
        g.enableScissor(0, canvasTop, canvasRight(), height - 24);
        // 0 at overview zoom and 1 when fully detailed. It crossfades overview and detailed routes
        // and grows node squares out of dots.
        double detail = PlanGraphZoom.routes(zoom);
        for (int i : lineOrder) {
            PlanGraph.Edge e = graph.edges().get(i);
            // 高亮边使用强调色，其余边按类型着色。
            boolean active = highlight.edges().contains(i);
            // Colour priority: highlighted, then dimmed because something else is selected, then
            // remainder, then alternative, then plain.
            int c = active ? 0xFFFFD166 : selected >= 0 ? 0xFF283641 : e.remainder() ? 0xFF69BCA2 : e.alternative() ? 0xFF9875BD : 0xFF71899D;
            // The overview route of a highlighted edge keeps the accent colour, so the highlight
            // stays visible when zoomed out.
            drawRoute(g, overviewRoutes.get(i), active ? c : 0xFF344956, 1 - detail, false);
            drawRoute(g, routes.get(i), c, detail, true);
        }
        g.flush();
        for (int i = 0; i < graph.nodes().size(); i++) {
            PlanGraphLayout.Position p = layout.positions().get(i);
            int x = (int) Math.round(panX + p.x() * zoom), y = (int) Math.round(panY + p.y() * zoom);
            int size = Math.max(1, (int) Math.round(30 * zoom));
            // Culls nodes outside the canvas. The extra 12 pixels keep the amount label of a node
            // that sits just above the top edge.
            if (x + size < 0 || x > canvasRight() || y + size + 12 < canvasTop || y > height - 24) continue;
            PlanGraph.Node n = graph.nodes().get(i);
            boolean active = highlight.nodes().contains(i);
            // Border priority: selected, then chain member, then dimmed non-member, then missing,
            // then cycle, then default.
            int border = i == selected ? 0xFFFFD166 : active && chainHighlight ? 0xFFDFB85E : selected >= 0 && !active ? 0xFF34404C : n.missing().signum() > 0 ? 0xFFED6565 : p.cycle() ? 0xFFBD8CFA : 0xFF687D96;
            int dot = Math.min(4, size);
            // The square grows from a dot of up to 4 pixels to full size as detail goes from 0 to
            // 1, and offset keeps it centred. For example, size 30 and detail 0.5 give 17 with
            // offset 6.
            int expanded = (int) Math.round(dot + (size - dot) * detail);
            int offset = (size - expanded) / 2;
            g.fill(x + offset, y + offset, x + offset + expanded, y + offset + expanded, border);
            if (expanded > 2)
                g.fill(x + offset + 1, y + offset + 1, x + offset + expanded - 1, y + offset + expanded - 1, PlanGraphZoom.color(0xFF243040, detail));
            double iconOpacity = PlanGraphZoom.icons(zoom), amountOpacity = PlanGraphZoom.amounts(zoom);
            if (iconOpacity > 0) {
                int iconX = x + (size - 16) / 2, iconY = y + (size - 16) / 2;
                AEKeyRendering.drawInGui(minecraft, g, iconX, iconY, n.key());
                // Partial icon opacity is produced by covering the icon with the node fill colour
                // at the remaining alpha, translated forward in z so the fill lands over the item
                // render.
                if (iconOpacity < 1) {
                    g.flush();
                    g.pose().pushPose();
                    g.pose().translate(0, 0, 300);
                    g.fill(iconX, iconY, iconX + 16, iconY + 16, PlanGraphZoom.color(0xFF243040, 1 - iconOpacity));
                    g.pose().popPose();
                }
            }
            if (amountOpacity >= 0.04) {
                String number = compact(amount(n));
                int labelX = x + (size - font.width(number)) / 2;
                g.fill(labelX - 2, y + size + 1, labelX + font.width(number) + 2, y + size + 12, PlanGraphZoom.color(0xFF111820, amountOpacity));
                g.drawString(font, number, labelX, y + size + 2, PlanGraphZoom.color(selected >= 0 && !active ? 0xFF718391 : n.missing().signum() > 0 ? 0xFFFF9090 : 0xFFFFFFFF, amountOpacity), false);
            }
            // Node 0 is the one the target button focuses; a small gold mark flags it once the
            // view is detailed enough.
            if (i == 0 && detail > 0.5) g.fill(x + 2, y + 2, x + 4, y + 4, 0xFFE6C45C);
        }
        g.flush();
        g.disableScissor();
        // Restores the default shader colour before the widgets draw.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        for (Renderable widget : renderables) widget.render(g, mouseX, mouseY, partial);
        drawDetails(g, mouseX, mouseY);
        g.drawString(font, text(zoom < 0.65 ? "overview_help" : "help").getString(), 8, height - 20, 0xFFA8BFD0, false);
        // Status line: a notice takes precedence. Otherwise it shows the empty-graph message, or
        // the 1-based match position such as 2/5.
        g.drawString(font, notice.isEmpty() ? (graph.nodes().isEmpty() ? text("empty").getString() : matches.isEmpty() ? "" : (matchIndex + 1) + "/" + matches.size()) : notice, 8, 54, 0xFFFFD166, false);
        int hit = hit(mouseX, mouseY);
        if (hit >= 0) {
            PlanGraph.Node n = graph.nodes().get(hit);
            ArrayList<Component> lines = new ArrayList<>();
            lines.add(Component.literal(name(hit)));
            lines.add(Component.literal(text(n.pattern() ? "times" : "amount").getString() + ": " + n.amount()));
            if (!n.pattern()) {
                lines.add(Component.literal(text("stored").getString() + ": " + n.stored()));
                lines.add(Component.literal(text("short").getString() + ": " + n.missing()));
            }
            // The tooltip lists at most 14 relations and then an ellipsis.
            int shown = 0;
            for (int edge = 0; edge < graph.edges().size(); edge++) {
                PlanGraph.Edge e = graph.edges().get(edge);
                if (e.from() == hit || e.to() == hit) {
                    if (++shown > 14) { lines.add(Component.literal("…")); break; }
                    lines.add(Component.literal(relationText(edge, hit)));
                }
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Skips faded-out routes and routes outside the visible canvas, whose bounds are converted to
     * layout units by (screen − pan) / zoom. The remaining routes are rasterised into filled
     * rectangles.
     */
    private void drawRoute(GuiGraphics g, PlanGraphRoutes.Route route, int color, double opacity, boolean arrows) {
        if (opacity <= 0) return;
        if (!route.visible(-panX / zoom, (canvasTop - panY) / zoom, (canvasRight() - panX) / zoom, (height - 24 - panY) / zoom)) return;
        for (var rect : PlanGraphLinePixels.rasterize(route, panX, panY, zoom, arrows))
            g.fill(rect.left(), rect.top(), rect.right(), rect.bottom(), PlanGraphZoom.color(color, opacity));
    }

    /**
     * Uses → when the node is the edge's source and ← when it is the target. Then come the other
     * end's name, the relation's input → output quantities, and the remainder or alternative tags.
     */
    private String relationText(int index, int node) {
        PlanGraph.Edge edge = graph.edges().get(index);
        PlanGraphMaterials.Relation relation = materials.relations().get(index);
        return (edge.from() == node ? "→ " : "← ") + name(edge.from() == node ? edge.to() : edge.from())
            + " · " + text("quantity").getString() + ": " + relation.input() + " → " + relation.output()
            + (edge.remainder() ? " [" + text("remainder").getString() + "]" : "")
            + (edge.alternative() ? " [" + text("alternative").getString() + "]" : "");
    }

    /**
     * Numbers of up to 6 digits print as they are. Longer ones become the first digit, the next
     * two digits cut off there, and the exponent; for example, 1234567 becomes 1.23e6.
     */
    private static String compact(BigInteger n) {
        String s = n.toString();
        return s.length() <= 6 ? s : s.charAt(0) + "." + s.substring(1, 3) + "e" + (s.length() - 1);
    }

    /**
     * Number of 16-pixel rows that fit below the panel header, at least one. For example, height
     * 300 with canvasTop 62 gives 174 / 16 = 10.
     */
    private int detailRows() { return Math.max(1, (height - canvasTop - 64) / 16); }

    /**
     * Shows the visible slice of rows starting at detailScroll. Rows with a target get the
     * neighbour's icon and a lighter colour. The row under the mouse is shaded, and its full text
     * appears as a tooltip because rows are cut to the panel width.
     */
    private void drawDetails(GuiGraphics g, int mouseX, int mouseY) {
        if (!detailsOpen || selected < 0) return;
        int left = canvasRight();
        g.fill(left, canvasTop, width, height - 24, 0xFF1C2630);
        g.fill(left, canvasTop, left + 1, height - 24, 0xFF526778);
        g.drawString(font, font.plainSubstrByWidth(name(selected), width - left - 32), left + 8, canvasTop + 8, 0xFFFFFFFF, false);
        g.fill(width - 22, canvasTop + 3, width - 3, canvasTop + 21, 0xFF354957);
        g.drawCenteredString(font, "×", width - 13, canvasTop + 7, 0xFFD7E4ED);
        g.drawString(font, text(graph.nodes().get(selected).pattern() ? "pattern" : "material"), left + 8, canvasTop + 23, 0xFF91ADBF, false);
        Detail hover = null;
        for (int i = detailScroll; i < Math.min(details.size(), detailScroll + detailRows()); i++) {
            Detail row = details.get(i);
            int y = canvasTop + 36 + (i - detailScroll) * 16;
            boolean over = mouseX >= left + 4 && mouseX < width - 4 && mouseY >= y && mouseY < y + 16;
            if (over) { g.fill(left + 4, y, width - 4, y + 16, 0xFF304554); hover = row; }
            int x = left + 8;
            if (row.target >= 0) { AEKeyRendering.drawInGui(minecraft, g, x, y, graph.nodes().get(row.target).key()); x += 20; }
            g.drawString(font, font.plainSubstrByWidth(row.text, width - x - 8), x, y + 4, row.target >= 0 ? 0xFFBDDBE9 : 0xFFD7E4ED, false);
        }
        g.flush();
        // The scrollbar thumb is proportional to visible over total rows, with a minimum of 8
        // pixels. For example, 10 visible rows out of 25 give a 160-pixel track, a 64-pixel thumb
        // and 96 pixels of travel over 15 scroll steps.
        if (details.size() > detailRows()) {
            int track = detailRows() * 16;
            int thumb = Math.max(8, track * detailRows() / details.size());
            int y = canvasTop + 36 + (track - thumb) * detailScroll / Math.max(1, details.size() - detailRows());
            g.fill(width - 3, y, width - 1, y + thumb, 0xFF7C9AAE);
        }
        if (hover != null) g.renderComponentTooltip(font, List.of(Component.literal(hover.text)), mouseX, mouseY);
    }

    /**
     * Returns the first node whose on-screen square contains the point, using the same rounding as
     * render. It returns -1 outside the canvas or on empty space.
     */
    private int hit(double x, double y) {
        if (x < 0 || x >= canvasRight() || y < canvasTop || y >= height - 24) return -1;
        int size = Math.max(1, (int) Math.round(30 * zoom));
        for (int i = 0; i < layout.positions().size(); i++) {
            PlanGraphLayout.Position p = layout.positions().get(i);
            int left = (int) Math.round(panX + p.x() * zoom), top = (int) Math.round(panY + p.y() * zoom);
            if (x >= left && x < left + size && y >= top && y < top + size) return i;
        }
        return -1;
    }

    /**
     * Over the detail panel, scrolls three rows per notch within 0..size−rows. Over the canvas,
     * scales the target zoom by 1.15 per notch (within 0.025..3) and moves the target pan so the
     * layout point under the cursor stays put. For example, at zoom 1, pan 0 and cursor x 100, one
     * notch gives zoom 1.15 and pan −15, and −15 + 100 × 1.15 = 100.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (detailsOpen && x >= canvasRight() && y >= canvasTop) {
            detailScroll = Math.max(0, Math.min(Math.max(0, details.size() - detailRows()), detailScroll - (int) Math.signum(dy) * 3));
            return true;
        }
        if (y < canvasTop || y >= height - 24) return super.mouseScrolled(x, y, dx, dy);
        double old = zoomTarget;
        zoomTarget = Math.max(0.025, Math.min(3, zoomTarget * Math.pow(1.15, dy)));
        panTargetX = x - (x - panTargetX) * zoomTarget / old;
        panTargetY = y - (y - panTargetY) * zoomTarget / old;
        return true;
    }

    /**
     * Clicks on the detail panel never reach the canvas. The top-right box closes the panel, and a
     * row with a target focuses that node.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if (detailsOpen && x >= canvasRight() && y >= canvasTop) {
            if (x >= width - 24 && y < canvasTop + 20) detailsOpen = false;
            else {
                // The row comes from the click height: 16-pixel rows start 36 pixels below
                // canvasTop, offset by the scroll. For example, a click 52 pixels below canvasTop
                // is row 1 + detailScroll.
                int row = (int) (y - canvasTop - 36) / 16 + detailScroll;
                if (y >= canvasTop + 36 && row >= 0 && row < details.size() && details.get(row).target >= 0) focus(details.get(row).target);
            }
            return true;
        }
        // A left or middle press on the canvas starts a possible drag. Only the left button
        // records a node, so a middle click only pans.
        if (y >= canvasTop && y < height - 24 && (button == 0 || button == 2)) {
            pressedNode = button == 0 ? hit(x, y) : -1;
            pressedShift = hasShiftDown();
            dragDistance = 0;
            dragging = true;
            return true;
        }
        if (button == 1 && search.isMouseOver(x, y)) { search.setValue(""); return true; }
        for (GuiEventListener child : children())
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                setDragging(button == 0);
                return true;
            }
        // Every click is reported as handled, whatever it hit.
        return true;
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging) {
            // Current and target pan move together, so easing does not pull against the drag.
            panX += dx; panY += dy; panTargetX += dx; panTargetY += dy;
            dragDistance += Math.abs(dx) + Math.abs(dy);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int b) {
        if (dragging) {
            // Movement under 3 pixels counts as a click. A shift-click marks the chain without
            // opening details, a plain click focuses the node, and a left click on empty canvas
            // clears the selection.
            if (dragDistance < 3 && pressedNode >= 0) {
                if (pressedShift) { chainHighlight = true; select(pressedNode, false); }
                else focus(pressedNode);
            } else if (dragDistance < 3 && b == 0) { chainHighlight = false; select(-1, false); }
            dragging = false;
            pressedNode = -1;
            return true;
        }
        return super.mouseReleased(x, y, b);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape goes back to the confirm screen; Enter steps to the next match and Shift+Enter to
        // the previous one; Ctrl+F focuses the search box.
        if (key == GLFW.GLFW_KEY_ESCAPE) { returnToParent(); return true; }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { next(hasShiftDown() ? -1 : 1); return true; }
        if (key == GLFW.GLFW_KEY_F && hasControlDown()) { setFocused(search); search.setFocused(true); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Closing also returns to the parent screen.
     */
    @Override public void onClose() { returnToParent(); }

    /**
     * Only one export runs at a time, and an empty graph is ignored. Graph and layout are captured
     * here, so a refresh while the task runs cannot change what is written.
     */
    private void export() {
        if (exporting || graph.nodes().isEmpty()) return;
        exporting = true;
        PlanGraph snapshot = graph;
        PlanGraphLayout positions = layout;
        Path directory = minecraft.gameDirectory.toPath();
        // 在主线程获取窗口句柄，供后台任务写入剪贴板。
        long clipboardOwner = Platform.isWindows()
            ? GLFWNativeWin32.glfwGetWin32Window(minecraft.getWindow().getWindow())
            : 0L;
        Map<AEKey, BufferedImage> icons;
        try {
            // Icons are captured on the client thread before the background task starts. A failure
            // clears the busy flag and reports the error without starting the task.
            icons = PlanGraphIcons.capture(snapshot.nodes().stream().map(PlanGraph.Node::key).toList());
        } catch (IOException | RuntimeException error) {
            exporting = false;
            LogUtils.getLogger().error("截取合成图图标失败", error);
            notice = text("failed").getString();
            return;
        }
        notice = text("exporting").getString();
        // The PNG is written on the IO pool. A clipboard failure is only debug-logged and does not
        // fail the export, while an IOException from writing is wrapped so that whenComplete
        // receives it.
        CompletableFuture.supplyAsync(() -> {
            try (PlanGraphPng.Export result = PlanGraphPng.export(snapshot, positions, directory, icons)) {
                try {
                    PlanGraphClipboard.copy(result.image(), clipboardOwner);
                } catch (IOException | RuntimeException | LinkageError error) {
                    LogUtils.getLogger().debug("合成图图片剪贴板写入失败", error);
                }
                return result.path();
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, Util.ioPool()).whenComplete((path, error) -> minecraft.execute(() -> {
            exporting = false;
            if (error != null) {
                LogUtils.getLogger().error("导出合成图失败", error);
                notice = text("failed").getString();
            } else {
                notice = text("saved").getString() + " " + path;
                if (minecraft.player != null)
                    minecraft.player.sendSystemMessage(Component.literal(notice)
                        .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                            path.toAbsolutePath().toString()))));
            }
        }));
    }
}
