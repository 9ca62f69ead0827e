/*
 * Remembers which solver produced a crafting plan and how long it took, keyed by plan identity
 * without keeping plans alive. tag records an Info when a plan is produced and can publish it to
 * the requesting player's confirm-menu registry, and peek looks it up later. A recursive plan
 * wrapper and its delegate share one Info, so either object finds it. The shared table is only
 * reached through the synchronized public methods.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;

import git.chexson.chexsonsaeutils.crafting.recursive.RecursivePlanContract;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class PlanningProvenance {
    public static final String GRAPH = "graph";
    public static final String NATIVE = "native";

    /**
     * millis is the elapsed time at tagging. The nano fields are zero for an Info built with the
     * two-argument constructor.
     */
    public record Info(
            long millis,
            String solver,
            long requestStartNanos,
            long calculationCompletedNanos
    ) {
        public Info(long millis, String solver) {
            this(millis, solver, 0L, 0L);
        }

        /**
         * When a start instant was recorded, this recomputes elapsed time against the given
         * instant; otherwise it returns the stored millis. A start of 1_000_000_000 ns and a
         * completion of 1_250_000_000 ns give 250 ms, and a negative gap gives 0.
         */
        public long elapsedMillisAt(long completedNanos) {
            if (requestStartNanos <= 0L) {
                return millis;
            }
            return Math.max(0L, completedNanos - requestStartNanos) / 1_000_000L;
        }
    }

    /**
     * A plain HashMap that relies on the class lock; find, put and expungeStale are only called
     * from the synchronized peek and tag.
     */
    private static final Map<PlanRef, Info> TABLE = new HashMap<>();

    private PlanningProvenance() {
    }

    public static synchronized void tag(@Nullable ICraftingPlan plan, String solver, long startNanos) {
        tag(plan, solver, startNanos, null);
    }

    public static synchronized void tag(
            @Nullable ICraftingPlan plan,
            String solver,
            long startNanos,
            @Nullable ICraftingSimulationRequester requester
    ) {
        if (plan == null) {
            return;
        }
        long completedNanos = System.nanoTime();
        Info info = new Info((completedNanos - startNanos) / 1_000_000L, solver, startNanos, completedNanos);
        // Stale entries are cleared only here, when a new plan is tagged; lookups never remove
        // anything.
        expungeStale();
        put(plan, info);
        if (requester != null) {
            // Only requests from a player action source are published, keyed by that player's
            // UUID.
            requester.getActionSource().player()
                    .ifPresent(p -> ConfirmMenuProvenanceRegistry.publish(p.getUUID(), info.millis(), info.solver()));
        }
    }

    @Nullable
    public static synchronized Info peek(@Nullable ICraftingPlan plan) {
        return plan == null ? null : find(plan);
    }

    @Nullable
    private static Info find(ICraftingPlan plan) {
        Info info = TABLE.get(new PlanRef(plan));
        if (info != null) {
            return info;
        }
        // A wrapper that was not tagged itself can still be found through its delegate, which put
        // also keys.
        if (plan instanceof RecursivePlanContract recursive) {
            ICraftingPlan delegate = recursive.chexsonsaeutils$getDelegate();
            if (delegate != null && delegate != plan) {
                return TABLE.get(new PlanRef(delegate));
            }
        }
        return null;
    }

    private static void put(ICraftingPlan plan, Info info) {
        TABLE.put(new PlanRef(plan), info);
        if (plan instanceof RecursivePlanContract recursive) {
            ICraftingPlan delegate = recursive.chexsonsaeutils$getDelegate();
            if (delegate != null && delegate != plan) {
                TABLE.put(new PlanRef(delegate), info);
            }
        }
    }

    private static void expungeStale() {
        TABLE.keySet().removeIf(ref -> ref.get() == null);
    }

    /**
     * Any solver string other than "graph" maps to the native label.
     */
    public static String solverTranslationKey(String solver) {
        return switch (solver) {
            case GRAPH -> "gui.chexsonsaeutils.solver.graph";
            default -> "gui.chexsonsaeutils.solver.native";
        };
    }

    /**
     * A weak key with identity semantics. The hash is taken from System.identityHashCode at
     * construction and kept, so it stays the same after the plan is collected.
     */
    private static final class PlanRef extends WeakReference<ICraftingPlan> {
        private final int hash;

        PlanRef(ICraftingPlan plan) {
            super(plan);
            this.hash = System.identityHashCode(plan);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PlanRef ref)) {
                return false;
            }
            // A cleared reference equals only itself, so a fresh lookup key can never match a
            // stale entry. Such entries are removed by expungeStale.
            ICraftingPlan mine = get();
            return mine != null && mine == ref.get();
        }
    }
}
