/*
 * Builds the candidate routes for making one key from a craft graph: pattern routes come from the
 * producers of that output, and ring routes come from ring macros entered at that key. routesFor
 * filters the macros, then assembleRoutes lays them out with the root macro first, the other
 * macros next and the patterns last. RouteBundle keeps that order, counts the pattern routes, and
 * adds a second view with patterns moved ahead of rings.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.RingMacro;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class RouteOrdering {
    private RouteOrdering() {
    }

    public sealed interface Route permits Route.Pattern, Route.Ring {
        record Pattern(GraphPattern pattern, int slotIndex) implements Route {
        }

        record Ring(RingMacro macro) implements Route {
        }
    }

    /**
     * routes keeps assembly order, with rings before patterns, and patternFirst is the same routes
     * stably split by kind. For example, [Ring A, Ring B, Pattern p0, Pattern p1] gives
     * patternFirst [p0, p1, A, B] and patternRouteCount 2.
     */
    public record RouteBundle(List<Route> routes, int patternRouteCount, List<Route> patternFirst) {
        static final RouteBundle EMPTY = new RouteBundle(List.of(), 0, List.of());

        private static RouteBundle of(List<Route> routes) {
            int patternRoutes = 0;
            for (Route route : routes) {
                if (route instanceof Route.Pattern) {
                    patternRoutes++;
                }
            }
            // With zero or one route, reordering cannot change anything, so the same list is
            // reused as patternFirst.
            return new RouteBundle(routes, patternRoutes, routes.size() > 1 ? patternRoutesBeforeRings(routes) : routes);
        }

        private static List<Route> patternRoutesBeforeRings(List<Route> routes) {
            ArrayList<Route> ordered = new ArrayList<>(routes.size());
            for (Route route : routes) {
                if (route instanceof Route.Pattern) {
                    ordered.add(route);
                }
            }
            for (Route route : routes) {
                if (route instanceof Route.Ring) {
                    ordered.add(route);
                }
            }
            return List.copyOf(ordered);
        }
    }

    public static RouteBundle assembleRoutes(
            List<GraphPattern> patterns,
            List<RingMacro> macros,
            @Nullable RingMacro rootMacro
    ) {
        // With nothing to offer, the shared EMPTY instance is returned rather than a new bundle.
        if (patterns.isEmpty() && macros.isEmpty() && rootMacro == null) {
            return RouteBundle.EMPTY;
        }
        List<Route> routes = new ArrayList<>(patterns.size() + macros.size() + 1);
        if (rootMacro != null) {
            routes.add(new Route.Ring(rootMacro));
        }
        for (RingMacro macro : macros) {
            routes.add(new Route.Ring(macro));
        }
        // slotIndex counts patterns only, from 0, so it is not the route's position in routes;
        // after two rings, the first pattern still gets slot 0.
        int slotIndex = 0;
        for (GraphPattern pattern : patterns) {
            routes.add(new Route.Pattern(pattern, slotIndex++));
        }
        return RouteBundle.of(List.copyOf(routes));
    }

    public static RouteBundle routesFor(CraftGraph graph, AEKey key, boolean root, boolean blocked) {
        if (blocked) {
            // A blocked key gets no routes at all; with empty inputs, assembleRoutes returns
            // EMPTY.
            return assembleRoutes(List.of(), List.of(), null);
        }

        var patterns = graph.producersByOutput().getOrDefault(key, List.of());
        List<RingMacro> macros = new ArrayList<>();
        RingMacro rootMacro = null;
        for (var macro : graph.ringMacrosByEntry().getOrDefault(key, List.of())) {
            if (macro.rootOnly()) {
                // Only the first root-only macro in the map's list order is kept, and only for a
                // root request; every other root-only macro is dropped.
                if (root && rootMacro == null) {
                    rootMacro = macro;
                }
                continue;
            }
            macros.add(macro);
        }

        return assembleRoutes(patterns, macros, rootMacro);
    }
}
