/*
 * Binds a PlanningProgressImpl to the current thread so that later code on that thread can look it
 * up with current(), which returns null when nothing is bound. open installs a value and returns a
 * Scope that holds the previous one, and close restores it. Nested scopes must therefore close in
 * reverse order, as try-with-resources does.
 */
package git.chexson.chexsonsaeutils.crafting.progress;

import org.jetbrains.annotations.Nullable;

public final class PlanningProgressContext {
    private static final ThreadLocal<PlanningProgressImpl> CURRENT = new ThreadLocal<>();

    private PlanningProgressContext() {
    }

    public static @Nullable PlanningProgressImpl current() {
        return CURRENT.get();
    }

    public static Scope open(PlanningProgressImpl value) {
        PlanningProgressImpl previous = CURRENT.get();
        CURRENT.set(value);
        return new Scope(previous);
    }

    public static final class Scope implements AutoCloseable {
        private final @Nullable PlanningProgressImpl previous;

        private Scope(@Nullable PlanningProgressImpl previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (this.previous == null) {
                // No outer binding existed, so the thread's entry is removed entirely.
                CURRENT.remove();
            } else {
                CURRENT.set(this.previous);
            }
        }
    }
}
