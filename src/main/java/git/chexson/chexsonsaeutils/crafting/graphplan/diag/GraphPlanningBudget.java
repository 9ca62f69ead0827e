package git.chexson.chexsonsaeutils.crafting.graphplan.diag;

import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressContext;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressImpl;

/**
 * Wall-clock budget for GraphPlan attempts. The deadline is absolute from construction; every
 * time-consuming phase checks it cooperatively and throws {@link BudgetExhaustedException}.
 *
 * <p>The clock runs through sequential phases. Per-phase elapsed time is recorded so that on
 * exhaustion the failing phase and its running time can be reported.
 */
public final class GraphPlanningBudget {

    /** Sequential phases of a single GraphPlan attempt. */
    public enum Phase {
        COMPILE,
        SOLVE,
        CONVERT,
        RETENTION
    }

    /**
     * Thrown by cooperative checks once the deadline has passed. Deliberately stackless: it is
     * used as control flow.
     */
    public static final class BudgetExhaustedException extends RuntimeException {
        public BudgetExhaustedException() {
            // Suppression and the stack trace are disabled, which keeps throwing cheap from inside
            // hot loops.
            super(null, null, false, false);
        }
    }

    private final long createdNanos;
    private final long deadlineNanos;
    private final long[] phaseNanos = new long[Phase.values().length];
    /**
     * The clock starts in COMPILE at construction, so time before the first enter() counts as
     * COMPILE.
     */
    private Phase phase = Phase.COMPILE;
    private long phaseStart;

    public GraphPlanningBudget(long budgetMillis) {
        this.createdNanos = System.nanoTime();
        this.phaseStart = createdNanos;
        // A non-positive budget means no deadline.
        this.deadlineNanos = budgetMillis <= 0L ? Long.MAX_VALUE : createdNanos + budgetMillis * 1_000_000L;
    }

    /** Switches the running phase, accumulating the time spent in the prior phase. */
    public void enter(Phase next) {
        long now = System.nanoTime();
        // Indexed by ordinal. Re-entering the same phase adds its current run and restarts it, so
        // the total is unchanged.
        phaseNanos[phase.ordinal()] += now - phaseStart;
        phase = next;
        PlanningProgressImpl progress = PlanningProgressContext.current();
        if (progress != null) {
            progress.phase(next.name());
        }
        // `now` was read before the progress callback, so time spent in that callback counts
        // toward the next phase.
        phaseStart = now;
    }

    /** Cooperative check: call inside hot loops in budget-governed work. */
    public void check() {
        if (System.nanoTime() > deadlineNanos) {
            throw new BudgetExhaustedException();
        }
    }

    /** Non-throwing check for call sites that stop gracefully instead. */
    public boolean exhausted() {
        return System.nanoTime() > deadlineNanos;
    }

    public Phase phase() {
        return phase;
    }

    /** Accumulated time for a phase, not counting the current run if {@code phase} is active. */
    public long phaseNanos(Phase p) {
        return phaseNanos[p.ordinal()];
    }

    /** Time spent in the current run of {@code p}, or 0 if {@code p} is not the active phase. */
    public long currentPhaseNanos(Phase p) {
        return phase == p ? System.nanoTime() - phaseStart : 0L;
    }

    public long elapsedNanos() {
        return System.nanoTime() - createdNanos;
    }
}
