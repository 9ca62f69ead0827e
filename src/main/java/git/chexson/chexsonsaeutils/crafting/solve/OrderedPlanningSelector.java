/*
 * Runs planning algorithms in a caller-given order and keeps the first one that produces a result.
 * select skips any id the Eligibility check rejects and calls the Attempt for the rest. It pairs
 * the first non-null value with its id in a Selection. A non-terminal algorithm that declines or
 * throws lets the loop move on, while a terminal one ends the search with an exception.
 * isCancellation decides which failures always propagate, whatever the algorithm.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.Nullable;

public final class OrderedPlanningSelector {
    private OrderedPlanningSelector() {
    }

    @FunctionalInterface
    public interface Eligibility {
        boolean isEligible(PlanningAlgorithmId algorithm);
    }

    @FunctionalInterface
    public interface Attempt<T> {
        @Nullable T run(PlanningAlgorithmId algorithm);
    }

    public record Selection<T>(PlanningAlgorithmId algorithm, T value) {
        public Selection {
            Objects.requireNonNull(algorithm, "algorithm");
            Objects.requireNonNull(value, "value");
        }
    }

    @Nullable
    public static <T> Selection<T> select(
            List<PlanningAlgorithmId> order,
            Eligibility eligibility,
            Attempt<T> attempt
    ) {
        Objects.requireNonNull(order, "order");
        Objects.requireNonNull(eligibility, "eligibility");
        Objects.requireNonNull(attempt, "attempt");

        // The order is copied before iterating, so changes to the caller's list during attempts do
        // not affect this loop, and List.copyOf rejects null elements.
        for (PlanningAlgorithmId algorithm : List.copyOf(order)) {
            if (!eligibility.isEligible(algorithm)) {
                continue;
            }
            try {
                T value = attempt.run(algorithm);
                if (value != null) {
                    return new Selection<>(algorithm, value);
                }
                // A terminal algorithm is the last resort, so null from it is an error rather than
                // a fall-through. The exception is thrown inside the try, and the catch below
                // rethrows it because the algorithm is terminal.
                if (algorithm.isTerminal()) {
                    throw new IllegalStateException("Terminal planning algorithm declined: " + algorithm);
                }
            } catch (RuntimeException failure) {
                if (isCancellation(failure) || algorithm.isTerminal()) {
                    throw failure;
                }
                // Non-terminal failures may fall through to the next configured algorithm.
            }
        }
        // Reached when the order is empty, when every entry is ineligible, or when every eligible
        // entry is non-terminal and returned null or failed.
        return null;
    }

    public static boolean isCancellation(Throwable failure) {
        // Walks the cause chain, so a CancellationException wrapped in another runtime exception
        // still counts. If none is found, a set interrupt flag on the current thread also counts.
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof InterruptedException || cursor instanceof CancellationException) {
                return true;
            }
        }
        return Thread.currentThread().isInterrupted();
    }
}
