/*
 * Turns the edge routes of a plan graph into integer pixel rectangles for drawing, and orders
 * edges so highlighted ones are drawn last. Each route segment becomes one filled rectangle.
 * rasterize can also add arrowhead rows at the route's final point.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphHighlight;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphRoutes;

import java.util.ArrayList;
import java.util.List;

/** 把连接线路径量化为屏幕像素矩形。 */
final class PlanGraphLinePixels {
    private PlanGraphLinePixels() {}

    record Rect(int left, int top, int right, int bottom) {}

    /** 普通线条先画、选中线条后画，使高亮线在交叉处压住普通线。 */
    static List<Integer> order(PlanGraph graph, int selectedNode) {
        return order(graph, PlanGraphHighlight.create(graph, selectedNode, false));
    }

    /** 按给定高亮集合排序：未高亮的边在前，高亮的边在后。 */
    static List<Integer> order(PlanGraph graph, PlanGraphHighlight selection) {
        // Two passes keep the original index order inside each group. For example, edges 0–3 with
        // 1 and 3 highlighted come out as 0, 2, 1, 3.
        var ordered = new ArrayList<Integer>(graph.edges().size());
        for (boolean selected : new boolean[] { false, true }) {
            for (int edge = 0; edge < graph.edges().size(); edge++) {
                if (selection.edges().contains(edge) == selected) {
                    ordered.add(edge);
                }
            }
        }
        return ordered;
    }

    /** 缩放不低于 0.65 时才附带箭头。 */
    static List<Rect> rasterize(PlanGraphRoutes.Route route, double originX, double originY, double scale) {
        return rasterize(route, originX, originY, scale, scale >= 0.65);
    }

    /** arrow 为 false 时只输出线段矩形；缩放比例必须为正。 */
    static List<Rect> rasterize(
            PlanGraphRoutes.Route route,
            double originX,
            double originY,
            double scale,
            boolean arrow
    ) {
        // Written as a negated test so that NaN is also rejected.
        if (!(scale > 0)) {
            throw new IllegalArgumentException("缩放比例必须为正数");
        }
        var result = new ArrayList<Rect>();
        var points = route.points();
        for (int i = 1; i < points.size(); i++) {
            var previous = points.get(i - 1);
            var next = points.get(i);
            // Endpoints are rounded after scaling, and + 1 makes the larger bound exclusive.
            // Origin (10, 10), scale 2 and points (0, 0) to (5, 0) give Rect(10, 10, 21, 11), a
            // line one pixel high. A segment that is not axis-aligned yields its whole bounding
            // box.
            int left = (int) Math.round(originX + previous.x() * scale);
            int top = (int) Math.round(originY + previous.y() * scale);
            int right = (int) Math.round(originX + next.x() * scale);
            int bottom = (int) Math.round(originY + next.y() * scale);
            result.add(new Rect(Math.min(left, right), Math.min(top, bottom),
                    Math.max(left, right) + 1, Math.max(top, bottom) + 1));
        }
        if (!arrow) {
            return result;
        }

        // The arrow needs at least two points and points along the last segment. A direction of +1
        // means toward larger y, or toward larger x for a horizontal segment.
        var end = points.getLast();
        var lead = points.get(points.size() - 2);
        int x = (int) Math.round(originX + end.x() * scale);
        int y = (int) Math.round(originY + end.y() * scale);
        boolean vertical = end.x() == lead.x();
        int direction = vertical
                ? end.y() >= lead.y() ? 1 : -1
                : end.x() >= lead.x() ? 1 : -1;
        // Depth grows with scale but is never below 2, so scale 1 gives 4 rows. The row at step k
        // is 2k + 1 pixels wide and sits k pixels behind the tip.
        int depth = Math.max(2, (int) Math.round(4 * scale));
        for (int step = 0; step < depth; step++) {
            // 箭头从端点逐行向后展开，每行比上一行宽 2 像素。
            result.add(vertical
                    ? new Rect(x - step, y - direction * step, x + step + 1, y - direction * step + 1)
                    : new Rect(x - direction * step, y - step, x - direction * step + 1, y + step + 1));
        }
        return result;
    }
}
