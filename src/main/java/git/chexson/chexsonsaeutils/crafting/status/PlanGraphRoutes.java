/*
 * Turns a laid-out plan graph into orthogonal polyline routes, one per edge in edge order, each
 * with a bounding box for viewport culling. createOverview draws simple centre-to-centre links.
 * create spreads edge ends along the node sides and picks one of three shapes by row distance.
 * Both read layout.positions() by node index, so the layout must come from the same graph.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import java.util.ArrayList;
import java.util.List;

public final class PlanGraphRoutes {
    private PlanGraphRoutes() {
    }

    public record Point(int x, int y) {
    }

    public record Route(List<Point> points, int minX, int minY, int maxX, int maxY) {
        /**
         * Bounds are taken from the points; an empty point list throws from orElseThrow.
         */
        public Route(List<Point> points) {
            this(points,
                    points.stream().mapToInt(Point::x).min().orElseThrow(),
                    points.stream().mapToInt(Point::y).min().orElseThrow(),
                    points.stream().mapToInt(Point::x).max().orElseThrow(),
                    points.stream().mapToInt(Point::y).max().orElseThrow());
        }

        public Route {
            points = List.copyOf(points);
        }

        public boolean visible(double left, double top, double right, double bottom) {
            // Inclusive box-overlap test, so a route just touching the viewport edge counts as
            // visible.
            return maxX >= left && minX <= right && maxY >= top && minY <= bottom;
        }
    }

    public static List<Route> createOverview(PlanGraph graph, PlanGraphLayout layout) {
        var result = new ArrayList<Route>();
        int half = PlanGraphLayout.NODE_SIZE / 2;
        for (var edge : graph.edges()) {
            var a = layout.positions().get(edge.from());
            var b = layout.positions().get(edge.to());
            int x1 = a.x() + half;
            int y1 = a.y() + half;
            int x2 = b.x() + half;
            int y2 = b.y() + half;
            // Ends on the same row would give a zero-height track, so the track drops one node
            // size below the centres.
            int track = y1 == y2
                    ? y1 + PlanGraphLayout.NODE_SIZE
                    : (y1 + y2) / 2;
            result.add(new Route(List.of(
                    new Point(x1, y1),
                    new Point(x1, track),
                    new Point(x2, track),
                    new Point(x2, y2))));
        }
        return List.copyOf(result);
    }

    public static List<Route> create(PlanGraph graph, PlanGraphLayout layout) {
        int n = graph.nodes().size();
        int size = PlanGraphLayout.NODE_SIZE;
        var outgoing = new int[n];
        var incoming = new int[n];
        var outPort = new int[n];
        var inPort = new int[n];
        for (var e : graph.edges()) {
            outgoing[e.from()]++;
            incoming[e.to()]++;
        }
        var result = new ArrayList<Route>();
        for (int i = 0; i < graph.edges().size(); i++) {
            var e = graph.edges().get(i);
            var a = layout.positions().get(e.from());
            var b = layout.positions().get(e.to());
            // Ports split the 22px inner span: with two outgoing edges the first sits at 4+22/3=11
            // and the second at 4+44/3=18, dividing after the multiply.
            int x1 = a.x() + 4 + ++outPort[e.from()] * (size - 8) / (outgoing[e.from()] + 1);
            int x2 = b.x() + 4 + ++inPort[e.to()] * (size - 8) / (incoming[e.to()] + 1);
            // Downward edges leave the source's bottom and enter the target's top; upward edges do
            // the reverse.
            int direction = b.y() >= a.y() ? 1 : -1;
            int y1 = direction > 0 ? a.y() + size : a.y();
            int y2 = direction > 0 ? b.y() : b.y() + size;
            // Same-row edges leave and enter through the bottom, looping 20 to 44px below via
            // i%7*4 so that parallel loops separate.
            if (a.y() == b.y()) {
                y2 = b.y() + size;
                int track = y1 + 20 + i % 7 * 4;
                result.add(new Route(List.of(
                        new Point(x1, y1),
                        new Point(x1, track),
                        new Point(x2, track),
                        new Point(x2, y2))));
            } else if (Math.abs(b.y() - a.y()) > 110) {
                int top = y1 + direction * 20;
                int bottom = y2 - direction * 12;
                int trackX = a.x() + size + 12 + i % 4 * 3;
                result.add(new Route(List.of(
                        new Point(x1, y1),
                        new Point(x1, top),
                        new Point(trackX, top),
                        new Point(trackX, bottom),
                        new Point(x2, bottom),
                        new Point(x2, y2))));
            } else {
                // Adjacent rows: the horizontal leg sits at the midpoint, shifted by -8 to +8px by
                // edge index to separate parallel edges.
                int middle = (y1 + y2) / 2 + (i % 5 - 2) * 4;
                result.add(new Route(List.of(
                        new Point(x1, y1),
                        new Point(x1, middle),
                        new Point(x2, middle),
                        new Point(x2, y2))));
            }
        }
        return List.copyOf(result);
    }
}
