/*
 * Picks a batch capability for each crafting provider. A provider that is a DeclaredBatchHost is
 * used as is, and a UselessFurnaceBatchHost that is not a HolderBatchProvider is wrapped in a
 * cached UselessBigIntegerDeclaredHost. Holder capabilities wrap a HolderBatchProvider directly or
 * fold patterns through a furnace host. The cached hosts also feed queuePendingReadout, which
 * merges their last pushed machines into a queue-depth summary.
 */
package git.chexson.chexsonsaeutils.integration.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.core.AELog;

import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.hostbatch.HolderBatchCapability;
import git.chexson.chexsonsaeutils.crafting.hostbatch.HolderBatchProvider;
import git.chexson.chexsonsaeutils.crafting.hostbatch.ProviderBatchCapabilities;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessBigIntegerBatchClient;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessBigIntegerDeclaredHost;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessFurnaceBatchHost;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class ProviderBatchCapabilitiesImpl implements ProviderBatchCapabilities {

    private final Supplier<IGrid> grid;
    /**
     * Keyed by object identity rather than equals, so each provider instance keeps one adapter
     * across calls, and with it the last pushed machines that the readout reads.
     */
    private final Map<ICraftingProvider, UselessBigIntegerDeclaredHost> declaredHosts = new IdentityHashMap<>();

    public ProviderBatchCapabilitiesImpl(Supplier<IGrid> grid) {
        this.grid = grid;
    }

    @Override
    @Nullable
    public DeclaredBatchHost nativeDeclaredHost(ICraftingProvider provider, IPatternDetails pattern,
            Predicate<DeclaredBatchHost> ready) {
        // Returns the provider itself only when it supports the pattern and also passes the
        // caller's ready check; otherwise null.
        return provider instanceof DeclaredBatchHost host
                && host.supportsDeclaredBatch(pattern) && ready.test(host)
                ? host : null;
    }

    @Override
    @Nullable
    public DeclaredBatchHost adaptedDeclaredHost(ICraftingProvider provider, IPatternDetails pattern,
            Predicate<DeclaredBatchHost> ready) {
        // HolderBatchProvider is checked first, so a provider implementing both interfaces is
        // never adapted here and gets the native holder capability instead.
        if (provider instanceof HolderBatchProvider || !(provider instanceof UselessFurnaceBatchHost)) {
            return null;
        }
        UselessBigIntegerDeclaredHost host = bigintDeclaredHost(provider);
        return host.channelAvailable(pattern) && ready.test(host) ? host : null;
    }

    UselessBigIntegerDeclaredHost bigintDeclaredHost(ICraftingProvider provider) {
        UselessBigIntegerDeclaredHost cached = declaredHosts.get(provider);
        if (cached != null) {
            return cached;
        }
        // Once 32 providers are cached the whole map is emptied before the next insert, so it
        // never holds more than 32; dropped adapters are rebuilt on demand without their recorded
        // machines.
        if (declaredHosts.size() >= 32) {
            declaredHosts.clear();
        }
        var created = new UselessBigIntegerDeclaredHost(provider, grid.get());
        declaredHosts.put(provider, created);
        return created;
    }

    @Override
    @Nullable
    public HolderBatchCapability holderCapability(ICraftingProvider provider) {
        if (provider instanceof HolderBatchProvider host) {
            return new NativeHolderBatchCapabilityImpl(host);
        }
        return provider instanceof UselessFurnaceBatchHost host ? new FoldedHolderBatchCapabilityImpl(host) : null;
    }

    private record NativeHolderBatchCapabilityImpl(HolderBatchProvider host)
            implements HolderBatchCapability {
        @Override
        public long maxPushExecutions(IPatternDetails details) {
            return host.maxPushExecutions(details);
        }

        @Override
        @Nullable
        public IPatternDetails preparePushPattern(IPatternDetails details, long factor) {
            // A factor above the host's current limit yields null, so the push is not prepared;
            // otherwise the pattern is returned unchanged because this host does not fold.
            return factor > host.maxPushExecutions(details) ? null : details;
        }

        @Override
        public boolean foldsPattern() {
            return false;
        }
    }

    private record FoldedHolderBatchCapabilityImpl(UselessFurnaceBatchHost host)
            implements HolderBatchCapability {
        @Override
        public long maxPushExecutions(IPatternDetails details) {
            return host.chexsonsaeutils$maxFoldedPushExecutions(details);
        }

        @Override
        @Nullable
        public IPatternDetails preparePushPattern(IPatternDetails details, long factor) {
            return host.chexsonsaeutils$foldPushPattern(details, factor);
        }

        @Override
        public boolean foldsPattern() {
            return true;
        }
    }

    @Override
    public String queuePendingReadout() {
        // LinkedHashMap with putIfAbsent keeps the first machine seen for each identity, in
        // encounter order, so a machine reported by several hosts is counted once.
        var byIdentity = new LinkedHashMap<String, UselessBigIntegerBatchClient.Machine>();
        try {
            for (var host : declaredHosts.values()) {
                List<UselessBigIntegerBatchClient.Machine> machines = host.lastPushedMachines();
                if (machines == null) continue;
                for (var machine : machines) {
                    if (machine != null) byIdentity.putIfAbsent(machine.machineIdentity(), machine);
                }
            }
        } catch (Throwable thrown) {
            // A failure while collecting discards partial results and reports an empty list, which
            // prints "?" with total 0.
            AELog.error(thrown, "Parallel CPU batch machine identity readout failed.");
            return queuePendingReadout(List.of());
        }
        return queuePendingReadout(List.copyOf(byIdentity.values()));
    }

    /**
     * Every entry, null included, counts toward total; only entries whose queuePending returns a
     * value count toward shown and add their entries and cap. Example: pending 2/8, pending 5/8
     * and a machine with no pending give used 7, cap 16, shown=2/total=3, and any saturated entry
     * appends (full).
     */
    static String queuePendingReadout(@Nullable List<UselessBigIntegerBatchClient.Machine> machines) {
        long touched = 0;
        long shown = 0;
        long used = 0;
        long cap = 0;
        boolean saturated = false;
        if (machines != null) {
            for (var machine : machines) {
                touched++;
                UselessBigIntegerBatchClient.QueuePending pending;
                try {
                    pending = machine == null ? null : machine.queuePending();
                } catch (Throwable thrown) {
                    AELog.error(thrown, "Parallel CPU batch queue depth readout failed.");
                    continue;
                }
                if (pending == null) {
                    continue;
                }
                shown++;
                used += pending.entries();
                cap += pending.cap();
                saturated |= pending.saturated();
            }
        }
        if (shown == 0) {
            return " queuePending[useless侧]=? queuePendingCov=shown=0/total=" + touched;
        }
        return " queuePending[useless侧]=" + used + "/" + cap + (saturated ? "(full)" : "")
                + " queuePendingCov=shown=" + shown + "/total=" + touched;
    }
}
