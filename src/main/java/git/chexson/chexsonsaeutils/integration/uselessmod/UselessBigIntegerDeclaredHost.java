/*
 * Turns a host object into a declared-batch crafting host that hands whole batches to BigInteger
 * machines through UselessBigIntegerBatchClient. pushDeclaredBatch clears the previous plan and
 * receipt, then dispatches with a source that returns this tick's machine list. After the dispatch
 * it stores either the reject detail or the accepted batch's planned outputs and receipt. Machines
 * are enumerated at most once per tick, and that list is reused by channelAvailable and by pushes
 * in the same tick. takePlannedNetworkOutputs hands the plan out only once, so it must be read
 * after a successful push and before the next push.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;
import appeng.hooks.ticking.TickHandler;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchPlannedOutputs;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalCarrier;

import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 把整批声明推送转交给 useless_mod 的 BigInteger 机器；接单时缓存计划产出与回执，
 * 拒绝时记录拒领原因，退避责任归宿主 provider。
 */
public final class UselessBigIntegerDeclaredHost
        implements DeclaredBatchHost, DeclaredBatchPlannedOutputs, DeclaredBatchTerminalCarrier {
    private final Object host;
    @Nullable
    private final IGrid grid;

    /**
     * The tick the cached list belongs to. Because machines also starts null, the first call
     * always enumerates.
     */
    private long machinesTick = Long.MIN_VALUE;
    @Nullable
    private List<UselessBigIntegerBatchClient.Machine> machines;

    @Nullable
    private WideKeyCounter lastPlannedNetworkOutputs;
    @Nullable
    private UselessBigIntegerReceipt lastAcceptedBatchReceipt;
    @Nullable
    private String lastRejectReason;
    @Nullable
    private List<UselessBigIntegerBatchClient.Machine> lastPushedMachines;

    public UselessBigIntegerDeclaredHost(Object host, @Nullable IGrid grid) {
        this.host = host;
        this.grid = grid;
    }

    /**
     * True only when the host is a BigInteger provider, the pattern kind is accepted and at least
     * one machine was found this tick. A push later in the same tick reuses that enumeration.
     */
    public boolean channelAvailable(@Nullable IPatternDetails pattern) {
        if (!UselessBigIntegerBatchClient.isBigIntegerProvider(host)
                || !UselessBigIntegerBatchClient.acceptsPatternKind(pattern)) {
            return false;
        }
        return !this.machinesThisTick().isEmpty();
    }

    @Override
    public boolean supportsDeclaredBatch(IPatternDetails pattern) {
        return true;
    }

    @Override
    public boolean declaredBatchFiringsUnbounded() {
        return true;
    }

    @Override
    public BigInteger pushDeclaredBatch(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger declaredExecutions) {
        // Cleared before dispatch so that a refused push never leaves the previous batch's plan or
        // receipt readable.
        this.lastPlannedNetworkOutputs = null;
        this.lastAcceptedBatchReceipt = null;
        UselessBigIntegerBatchClient.DispatchOutcome outcome = UselessBigIntegerBatchClient.dispatchOutcome(
                this.grid,
                pattern,
                unitPrototype,
                declaredExecutions,
                ignored -> machinesForReadout()
        );
        UselessBigIntegerBatchClient.Result result = outcome.result();

        // Returning zero tells the caller nothing was taken, and the reject detail stays available
        // for diagnostics.
        if (result == null || result.accepted() == null || result.accepted().signum() <= 0) {
            this.lastRejectReason = outcome.rejectDetail();
            return BigInteger.ZERO;
        }

        this.lastRejectReason = null;
        this.lastPlannedNetworkOutputs = result.expectedToNetwork();
        this.lastAcceptedBatchReceipt = result.receipt();
        return result.accepted();
    }

    /** 最近一次推送时发现的机器列表。 */
    @Nullable
    public List<UselessBigIntegerBatchClient.Machine> lastPushedMachines() {
        return this.lastPushedMachines;
    }

    /** 取本 tick 的机器列表，并记为最近一次推送所用。 */
    private List<UselessBigIntegerBatchClient.Machine> machinesForReadout() {
        List<UselessBigIntegerBatchClient.Machine> found = this.machinesThisTick();
        this.lastPushedMachines = found;
        return found;
    }

    @Override
    @Nullable
    public UselessBigIntegerReceipt lastAcceptedBatchReceipt() {
        return this.lastAcceptedBatchReceipt;
    }

    @Override
    @Nullable
    public String lastDeclaredBatchRejectReason() {
        return this.lastRejectReason;
    }

    @Override
    public ICraftingProvider declaredBatchBackoffOwner() {
        // Backoff is charged to the host when it is an ICraftingProvider; otherwise it is charged
        // to this adapter.
        return host instanceof ICraftingProvider provider ? provider : this;
    }

    @Override
    @Nullable
    public WideKeyCounter takePlannedNetworkOutputs() {
        // Reading clears the field, so a second call returns null until the next successful push.
        WideKeyCounter planned = this.lastPlannedNetworkOutputs;
        this.lastPlannedNetworkOutputs = null;
        return planned;
    }

    /** 同一 tick 内复用机器枚举结果。 */
    private List<UselessBigIntegerBatchClient.Machine> machinesThisTick() {
        // The cache key is the AE tick counter: a new tick re-enumerates even when the grid has
        // not changed.
        long currentTick = TickHandler.instance().getCurrentTick();
        if (currentTick == this.machinesTick && this.machines != null) {
            return this.machines;
        }
        this.machinesTick = currentTick;
        // findMachines never returns null, so after this line the cache is always filled.
        this.machines = UselessBigIntegerBatchClient.findMachines(this.grid);
        return this.machines;
    }

    // 本宿主不公开样板，也不接受普通的逐次推送。
    public List<IPatternDetails> getAvailablePatterns() {
        return List.of();
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }
}
