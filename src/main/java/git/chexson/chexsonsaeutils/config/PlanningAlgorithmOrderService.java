package git.chexson.chexsonsaeutils.config;

import java.util.List;
import java.util.Objects;

/**
 * Global, thread-safe owner of the authoritative in-memory order. Updates may be validated and
 * attempted on any thread, but every mutation is serialized so stale writes and revisions cannot
 * interleave.
 */
public final class PlanningAlgorithmOrderService {
    /**
     * Only this shared instance persists, through PlanningServerConfig.setOrder. Its starting
     * order is read when the class initializes.
     */
    private static final PlanningAlgorithmOrderService GLOBAL =
            new PlanningAlgorithmOrderService(PlanningServerConfig.order(), PlanningServerConfig::setOrder);

    private final Object updateLock = new Object();
    private final OrderPersistence persistence;
    /**
     * Volatile so readers see the latest snapshot without taking updateLock. Only code holding the
     * lock replaces it.
     */
    private volatile Snapshot snapshot;

    public PlanningAlgorithmOrderService() {
        this(PlanningServerConfig.order());
    }

    public PlanningAlgorithmOrderService(List<String> order) {
        // Persistence is a no-op here, so updates on this instance change memory only.
        this(order, ignored -> {});
    }

    PlanningAlgorithmOrderService(List<String> order, OrderPersistence persistence) {
        this.snapshot = new Snapshot(0, order);
        this.persistence = Objects.requireNonNull(persistence, "persistence");
    }

    public static PlanningAlgorithmOrderService global() {
        return GLOBAL;
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public long revision() {
        return snapshot.revision();
    }

    public List<String> order() {
        return snapshot.order();
    }

    /**
     * Refreshes the service from the loaded configuration. The revision always advances so
     * external clients can detect changes.
     */
    public Snapshot reload() {
        return reload(PlanningServerConfig.order());
    }

    /**
     * Replaces the order without persisting it. The given list is fully validated before a new
     * revision is published.
     */
    public Snapshot reload(List<String> order) {
        // The throwaway snapshot validates and copies the list before the lock is taken. A bad
        // list throws and leaves the current snapshot and revision untouched.
        var replacement = new Snapshot(0, order);
        synchronized (updateLock) {
            Snapshot current = this.snapshot;
            this.snapshot = new Snapshot(current.revision() + 1, replacement.order());
            return this.snapshot;
        }
    }

    /**
     * Validation failure leaves the service completely untouched. A stale revision is checked before
     * persistence so two clients that observe version R can never both overwrite the other's update.
     */
    public UpdateResult update(List<String> order, long expectedRevision) {
        // Invalid lists throw IllegalArgumentException here rather than returning a status.
        // Validation runs outside the lock.
        List<String> validated = PlanningServerConfig.requireCompleteOrder(order);
        synchronized (updateLock) {
            Snapshot current = this.snapshot;
            // Revisions start at 0, so a negative value could never match. It is checked first so
            // that it gets its own status.
            if (expectedRevision < 0) {
                return new UpdateResult(UpdateStatus.INVALID_REVISION, current);
            }
            if (current.revision() != expectedRevision) {
                return new UpdateResult(UpdateStatus.REVISION_MISMATCH, current);
            }
            return persistAndPublish(current, validated);
        }
    }

    /**
     * Runs only under updateLock. Saving comes first: if it fails, the revision does not advance
     * and the old snapshot stays published.
     */
    private UpdateResult persistAndPublish(Snapshot current, List<String> order) {
        try {
            persistence.save(order);
        } catch (RuntimeException exception) {
            return new UpdateResult(UpdateStatus.PERSISTENCE_FAILED, current);
        }

        // For example, a current revision of 3 publishes revision 4.
        var updated = new Snapshot(current.revision() + 1, order);
        this.snapshot = updated;
        return new UpdateResult(UpdateStatus.UPDATED, updated);
    }

    @FunctionalInterface
    interface OrderPersistence {
        void save(List<String> order);
    }


    public enum UpdateStatus { UPDATED, REVISION_MISMATCH, INVALID_REVISION, PERSISTENCE_FAILED }

    /** Immutable view of one validated order revision. */
    public record Snapshot(long revision, List<String> order) {
        /**
         * The order is copied through requireCompleteOrder, so every snapshot holds an immutable,
         * complete permutation.
         */
        public Snapshot {
            if (revision < 0) throw new IllegalArgumentException("Revision must not be negative");
            order = PlanningServerConfig.requireCompleteOrder(order);
        }
    }

    /** Outcome of an update attempt together with the snapshot current afterwards. */
    public record UpdateResult(UpdateStatus status, Snapshot snapshot) {
        public UpdateResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(snapshot, "snapshot");
        }

        public boolean updated() {
            return status == UpdateStatus.UPDATED;
        }
    }
}
