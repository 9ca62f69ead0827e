package git.chexson.chexsonsaeutils.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputReceiver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Hands the outputs a crafting host buffered to whoever waits for them: receivers of declared-batch
 * outputs first, then the network's storage (whose mounted CPU returns come before any cell).
 */
public final class CraftingOutputRouter {
    private CraftingOutputRouter() {
    }

    /** Offers every buffered key, exactly, to the receiver; what it takes leaves the buffer. */
    public static void claimBufferedOutputs(WideKeyCounter buffer, IGrid grid, DeclaredBatchOutputReceiver receiver) {
        for (AEKey key : snapshotKeys(buffer)) {
            BigInteger offered = buffer.getExact(key);
            if (offered.signum() <= 0) {
                continue;
            }
            BigInteger taken = receiver.receive(grid, key, offered);
            // A receiver can never take more than it was offered, nor give anything back.
            if (taken != null && taken.signum() > 0) {
                buffer.add(key, taken.min(offered).negate());
            }
        }
    }

    /** The grid's CPUs that receive declared-batch outputs claim what they wait for, in the service's order. */
    public static void claimBufferedCpuOutputs(WideKeyCounter buffer, IGrid grid) {
        for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
            if (buffer.isEmpty()) {
                return;
            }
            if (cpu instanceof DeclaredBatchOutputReceiver receiver) {
                claimBufferedOutputs(buffer, grid, receiver);
            }
        }
    }

    /**
     * Delivers the payload: the source CPU, when one is given and still running, takes what it
     * waits for, and the network's storage the rest. What neither takes is the remaining payload.
     */
    public static RoutingResult routePayload(IStorageService storage, IActionSource source, List<GenericStack> payload,
            @Nullable SourceCpuHandle sourceCpu) {
        List<GenericStack> remaining = new ArrayList<>();
        for (GenericStack stack : payload) {
            long left = stack.amount();
            if (sourceCpu != null && sourceCpu.isActive()) {
                left -= sourceCpu.insert(stack.what(), left, Actionable.MODULATE, source);
            }
            if (left > 0) {
                left -= storage.getInventory().insert(stack.what(), left, Actionable.MODULATE, source);
            }
            if (left > 0) {
                remaining.add(new GenericStack(stack.what(), left));
            }
        }
        return new RoutingResult(List.copyOf(remaining));
    }

    /**
     * Stores, exactly and beyond the long range where the storage allows, every buffered key that
     * no crafting job requests; what a job requests stays buffered for it.
     */
    public static void storeUnrequestedBufferedOutputs(WideKeyCounter buffer, MEStorage storage, IActionSource source,
            Predicate<AEKey> requested) {
        for (AEKey key : snapshotKeys(buffer)) {
            BigInteger amount = buffer.getExact(key);
            if (amount.signum() <= 0 || requested.test(key)) {
                continue;
            }
            BigInteger stored = ExactStorageInsertion.insert(storage, key, amount, Actionable.MODULATE, source);
            if (stored.signum() > 0) {
                buffer.add(key, stored.negate());
            }
        }
    }

    /** The keys are copied first, since taking from the buffer changes what it holds. */
    private static List<AEKey> snapshotKeys(WideKeyCounter buffer) {
        List<AEKey> keys = new ArrayList<>();
        buffer.keys().forEach(keys::add);
        return keys;
    }

    /** What of a routed payload was taken by nobody. */
    public record RoutingResult(List<GenericStack> remainingPayload) {
    }
}
