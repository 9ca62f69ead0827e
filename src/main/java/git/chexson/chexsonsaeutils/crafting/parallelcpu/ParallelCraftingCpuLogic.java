package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.execution.CraftingSubmitResult;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputClaim;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalCarrier;
import git.chexson.chexsonsaeutils.crafting.hostbatch.HolderBatchCapability;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatchDispatcher;
import git.chexson.chexsonsaeutils.crafting.hostbatch.ProviderBatchCapabilities;
import git.chexson.chexsonsaeutils.crafting.hostbatch.ProviderBatchCapabilitiesFactory;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursivePlanContract;
import git.chexson.chexsonsaeutils.crafting.recursive.RingSeedLedger;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.integration.hostbatch.ProviderBatchCapabilitiesFactoryImpl;
import git.chexson.chexsonsaeutils.mixin.ae2.crafting.CraftingServiceProvidersTickAccessor;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * What a parallel crafting CPU does with its jobs. At submit it reserves the plan's materials from the
 * network and adopts the recursive plan's material bill; each tick it pulls what a partial job still
 * misses, sizes and pays one batch per idle provider of each pattern through
 * {@link ParallelBatchExtraction} under a fresh {@link ParallelPlanReservation}, pays declared
 * obligations, takes back what the providers return and delivers the final output. What batch a
 * provider takes (a declared batch, natively or through an adapter, or a holder batch, folded or not)
 * is asked of the grid's {@link ProviderBatchCapabilities}; a {@link PreparedBatchDispatcher} prepares
 * its own.
 */
public final class ParallelCraftingCpuLogic {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ProviderBatchCapabilitiesFactory CAPABILITIES = new ProviderBatchCapabilitiesFactoryImpl();

    private final ParallelCraftingCpuCluster cluster;
    private final ProviderBatchCapabilities capabilities;

    ParallelCraftingCpuLogic(ParallelCraftingCpuCluster cluster) {
        this.cluster = cluster;
        this.capabilities = CAPABILITIES.create(() -> cluster.host().getGrid());
    }

    /** Tells equal but distinct pattern instances apart in readouts. */
    public static String patternIdentityTag(IPatternDetails details) {
        return "#" + Integer.toHexString(System.identityHashCode(details));
    }

    public static String describeKey(AEKey key) {
        return key.getDisplayName().getString() + "(" + key.getId() + ")";
    }

    /**
     * Starts a job for the plan. A full job takes every used material from the network or none of
     * them; a partial job takes what is there and remembers the rest, and what the plan misses, as
     * missing.
     */
    ICraftingSubmitResult submit(IGrid grid, ICraftingPlan plan, @Nullable ICraftingRequester requester,
            boolean partial) {
        GenericStack output = plan.finalOutput();
        var job = new ParallelExecutingCraftingJob(UUID.randomUUID(), output.what(),
                WideAmountPlanCarrier.resolveFinalOutput(plan).exactValue(), cluster::cancel, cluster::changed);
        job.requester = requester;
        job.unboundedKeys.addAll(WideAmountPlanCarrier.resolveUnboundedKeys(plan));
        WideLedgerSnapshot ledgers = WideAmountPlanCarrier.resolveWideLedgers(plan);
        MEStorage storage = grid.getStorageService().getInventory();
        for (Object2LongMap.Entry<AEKey> used : plan.usedItems()) {
            AEKey key = used.getKey();
            // Unbounded supply is minted when a batch is paid, never held.
            if (job.unboundedKeys.contains(key)) {
                continue;
            }
            BigInteger need = exact(ledgers, WideAmountKind.USED, key, used.getLongValue());
            BigInteger taken = take(storage, key, need, job);
            if (taken.compareTo(need) < 0) {
                if (!partial) {
                    returnInventory(job, storage);
                    return CraftingSubmitResult.missingIngredient(new GenericStack(key, saturate(need.subtract(taken))));
                }
                job.missing.add(key, need.subtract(taken));
            }
        }
        if (partial) {
            for (Object2LongMap.Entry<AEKey> lacking : plan.missingItems()) {
                job.missing.add(lacking.getKey(), exact(ledgers, WideAmountKind.MISSING, lacking.getKey(), lacking.getLongValue()));
            }
        }
        // Emitted items come in from outside, like a batch's returns.
        for (Object2LongMap.Entry<AEKey> emitted : plan.emittedItems()) {
            job.waitingFor.add(emitted.getKey(), exact(ledgers, WideAmountKind.EMIT, emitted.getKey(), emitted.getLongValue()));
        }
        WideCraftSnapshot wideCrafts = WideAmountPlanCarrier.resolveWideCrafts(plan);
        for (Map.Entry<IPatternDetails, Long> times : plan.patternTimes().entrySet()) {
            BigInteger exactTimes = wideCrafts.get(times.getKey());
            job.tasks.put(times.getKey(), new ParallelExecutingCraftingJob.TaskProgress(
                    exactTimes != null ? exactTimes : BigInteger.valueOf(times.getValue())));
        }
        if (plan instanceof RecursivePlanContract recursive) {
            job.allocation.adopt(recursive.chexsonsaeutils$planMaterialPlan(),
                    recursive.chexsonsaeutils$planMaterialEnvelopes());
        }
        cluster.attach(job);
        return CraftingSubmitResult.successful(job.link);
    }

    /** One tick of one job. Returns true once the job has ended and holds nothing. */
    boolean tick(ParallelExecutingCraftingJob job, IGrid grid, Level level) {
        MEStorage storage = grid.getStorageService().getInventory();
        if (job.link.isCanceled() || job.link.isDone()) {
            return returnInventory(job, storage);
        }
        var providers = ((CraftingServiceProvidersTickAccessor) grid.getCraftingService())
                .chexsonsaeutils$getCraftingProviders();
        if (!job.resolveTasks(patternsByDefinition(providers), level.registryAccess())) {
            return false;
        }
        pullMissing(job, storage);
        ParallelBatchExtraction.Probe probe = ChexsonsaeutilsCompatibilityConfig.parallelCpuDiagnosticsEnabled()
                ? new ParallelBatchExtraction.Probe() : null;
        for (var entry : List.copyOf(job.tasks.entrySet())) {
            IPatternDetails details = entry.getKey();
            for (ICraftingProvider provider : providers.getProviders(details)) {
                if (entry.getValue().done()) {
                    break;
                }
                if (provider.isBusy()) {
                    continue;
                }
                DeclaredBatchHost host = declaredHost(provider, details);
                if (host != null) {
                    pushDeclared(job, details, entry.getValue(), host, level, probe);
                } else {
                    pushBatch(job, details, entry.getValue(), provider, level, probe,
                            Ae2Amounts.toLong(entry.getValue().exactRemaining()));
                }
            }
        }
        settleObligations(job, grid, storage, level, probe);
        deliver(job, storage, level);
        if (probe != null && (probe.noCandidate > 0 || probe.takenMismatch > 0)) {
            LOGGER.info("[chexsonsaeutils-parallel] job={} uniformOk={} fallback={} noCandidate={} blocked={} {} {} {}",
                    job.craftingId(), probe.uniformOk, probe.uniformFallback, probe.noCandidate, probe.blockedCell,
                    probe.describeWorstBinding(), probe.describeMinCell(), probe.describeRefillBlockedCells());
        }
        if (job.finished()) {
            job.link.markDone();
            if (job.requester != null) {
                job.requester.jobStateChange(job.link);
            }
            return returnInventory(job, storage);
        }
        return false;
    }

    /** The provider itself as a declared host, else an adapter for it; null when it takes plain batches. */
    @Nullable
    private DeclaredBatchHost declaredHost(ICraftingProvider provider, IPatternDetails details) {
        DeclaredBatchHost host = capabilities.nativeDeclaredHost(provider, details, ParallelCraftingCpuLogic::ready);
        return host != null ? host : capabilities.adaptedDeclaredHost(provider, details, ParallelCraftingCpuLogic::ready);
    }

    /** A declared host is offered a batch while the provider its back-off is charged to is not busy. */
    private static boolean ready(DeclaredBatchHost host) {
        return !host.declaredBatchBackoffOwner().isBusy();
    }

    /** Takes up to {@code amount} of a key the job waits for; what it does not wait for is left to others. */
    long receive(ParallelExecutingCraftingJob job, AEKey what, long amount, Actionable mode) {
        BigInteger awaited = job.waitingFor.getExact(what);
        if (amount <= 0 || awaited.signum() <= 0 || job.link.isCanceled() || job.link.isDone()) {
            return 0;
        }
        long accepted = awaited.min(BigInteger.valueOf(amount)).longValue();
        if (mode == Actionable.MODULATE) {
            ParallelExecutingCraftingJob.subtract(job.waitingFor, what, BigInteger.valueOf(accepted));
            job.inventory.insert(what, accepted, Actionable.MODULATE);
        }
        return accepted;
    }

    /** Drops what the job still had to do; what it holds goes back to the network as the grid allows. */
    void cancel(ParallelExecutingCraftingJob job) {
        job.tasks.clear();
        job.waitingFor.clear();
        job.missing.clear();
        for (IPatternDetails owed : job.obligations.pendingPatterns()) {
            job.obligations.settle(owed, job.obligations.pendingFirings(owed));
        }
        if (job.requester != null) {
            job.requester.jobStateChange(job.link);
        }
        IGrid grid = cluster.host().getGrid();
        if (grid != null) {
            returnInventory(job, grid.getStorageService().getInventory());
        }
    }

    /** Exact stored, in-flight and scheduled amounts of a job. */
    CraftingCpuAmounts amounts(ParallelExecutingCraftingJob job) {
        Map<AEKey, BigInteger> stored = new LinkedHashMap<>();
        for (Object2LongMap.Entry<AEKey> entry : job.inventory.list) {
            BigInteger amount = job.inventory.amount(entry.getKey());
            if (amount.signum() > 0) {
                stored.put(entry.getKey(), amount);
            }
        }
        Map<AEKey, BigInteger> active = new LinkedHashMap<>();
        for (AEKey key : job.waitingFor.keys()) {
            active.put(key, job.waitingFor.getExact(key));
        }
        Map<AEKey, BigInteger> pending = new LinkedHashMap<>();
        for (var task : job.tasks.entrySet()) {
            BigInteger firings = task.getValue().exactRemaining().exactValue();
            if (firings.signum() <= 0) {
                continue;
            }
            for (GenericStack output : task.getKey().getOutputs()) {
                pending.merge(output.what(), firings.multiply(BigInteger.valueOf(output.amount())), BigInteger::add);
            }
        }
        return new CraftingCpuAmounts(stored, active, pending);
    }

    private void pushBatch(ParallelExecutingCraftingJob job, IPatternDetails details,
            ParallelExecutingCraftingJob.TaskProgress task, ICraftingProvider provider, Level level,
            @Nullable ParallelBatchExtraction.Probe probe, long requested) {
        HolderBatchCapability holder = capabilities.holderCapability(provider);
        if (holder != null) {
            requested = Math.min(requested, Math.max(1, holder.maxPushExecutions(details)));
        }
        if (provider instanceof PreparedBatchDispatcher dispatcher
                && pushPrepared(job, details, task, dispatcher, requested, level)) {
            return;
        }
        KeyCounter outputs = new KeyCounter();
        KeyCounter containers = new KeyCounter();
        var batch = ParallelBatchExtraction.prepare(details, job.inventory, level, requested, outputs, containers,
                reservation(job), probe);
        if (batch == null) {
            return;
        }
        // A holder pushes the batch as one pattern: the same one, or one folded to the batch's firings.
        IPatternDetails pushed = holder == null || batch.executions() <= 1 ? details
                : holder.preparePushPattern(details, batch.executions());
        if (pushed == null) {
            // The fold failed: the pattern is pushed as it is, one firing at a time.
            ParallelBatchExtraction.reinjectInputs(job.inventory, batch);
            outputs.clear();
            containers.clear();
            batch = ParallelBatchExtraction.prepare(details, job.inventory, level, 1, outputs, containers,
                    reservation(job), probe);
            if (batch == null) {
                return;
            }
            pushed = details;
        }
        // The returns are awaited before the push, so a provider that hands them back at once finds
        // them expected.
        await(job, outputs, true);
        await(job, containers, true);
        if (!provider.pushPattern(pushed, batch.holder())) {
            await(job, outputs, false);
            await(job, containers, false);
            ParallelBatchExtraction.reinjectInputs(job.inventory, batch);
            // A plain provider that refuses a batch is offered half its firings next, down to one.
            if (holder == null && batch.executions() > 1) {
                pushBatch(job, details, task, provider, level, probe, batch.executions() / 2);
            }
            return;
        }
        task.fired(batch.exactExecutions());
        recordConsumption(job, details, batch);
    }

    /**
     * Asks a provider that prepares its own batches for one of the firings a batch would take, from one
     * firing's inputs, and pushes it; false when it prepares none.
     */
    private boolean pushPrepared(ParallelExecutingCraftingJob job, IPatternDetails details,
            ParallelExecutingCraftingJob.TaskProgress task, PreparedBatchDispatcher dispatcher, long requested,
            Level level) {
        var sized = ParallelBatchExtraction.prepare(details, job.inventory, level, requested, new KeyCounter(),
                new KeyCounter(), reservation(job));
        ParallelBatchExtraction.reinjectInputs(job.inventory, sized);
        KeyCounter outputs = new KeyCounter();
        KeyCounter containers = new KeyCounter();
        var unit = sized == null ? null : ParallelBatchExtraction.prepare(details, job.inventory, level, 1, outputs,
                containers, reservation(job));
        ParallelBatchExtraction.reinjectInputs(job.inventory, unit);
        PreparedBatch batch = unit == null ? null : dispatcher.prepareBatch(details, unit.holder(), outputs, containers,
                job.inventory, sized.executions(), cluster.host().getGrid().getEnergyService(), level, job.craftingId());
        if (batch == null) {
            return false;
        }
        KeyCounter returns = new KeyCounter();
        batch.outputs().forEach(output -> returns.add(output.what(), output.amount()));
        batch.remainders().forEach(remainder -> returns.add(remainder.what(), remainder.amount()));
        await(job, returns, true);
        if (!batch.push(job.inventory)) {
            await(job, returns, false);
            return true;
        }
        task.fired(BigInteger.valueOf(batch.craftCount()));
        batch.inputTotal().forEach(input -> job.allocation.recordConsumption(details, input.what(), input.amount()));
        return true;
    }

    /**
     * A declared host takes one firing's inputs as the prototype of a batch and declares how many
     * firings it accepts; the inputs of the other accepted firings are owed to it as an obligation.
     */
    private void pushDeclared(ParallelExecutingCraftingJob job, IPatternDetails details,
            ParallelExecutingCraftingJob.TaskProgress task, DeclaredBatchHost host, Level level,
            @Nullable ParallelBatchExtraction.Probe probe) {
        // Owed inputs are paid before the host is offered more.
        if (job.obligations.hasPending(details)) {
            return;
        }
        // A pattern without inputs (a remote pattern) fires on nothing: its prototype pays nothing.
        var prototype = details.getInputs() != null && details.getInputs().length == 0
                ? new ParallelBatchExtraction.Batch(new KeyCounter[0], 1L)
                : ParallelBatchExtraction.prepareUnitPrototype(details, job.inventory, level, new KeyCounter(),
                        reservation(job), probe);
        if (prototype == null) {
            return;
        }
        BigInteger remaining = task.exactRemaining().exactValue();
        BigInteger offered = host.declaredBatchFiringsUnbounded() ? remaining
                : remaining.min(host.declaredBatchCapacity(details));
        if (offered.signum() <= 0) {
            ParallelBatchExtraction.reinjectInputs(job.inventory, prototype);
            return;
        }
        WideKeyCounter returns = declaredReturns(details, prototype, offered);
        awaitExact(job, returns, true);
        BigInteger accepted = host.pushDeclaredBatch(details, prototype.holder(), offered);
        accepted = accepted == null ? BigInteger.ZERO : accepted.max(BigInteger.ZERO).min(offered);
        if (accepted.signum() <= 0) {
            awaitExact(job, returns, false);
            ParallelBatchExtraction.reinjectInputs(job.inventory, prototype);
            return;
        }
        awaitExact(job, declaredReturns(details, prototype, offered.subtract(accepted)), false);
        // A receipt that can hand the batch's outputs over is bound to this job.
        if (host instanceof DeclaredBatchTerminalCarrier carrier
                && carrier.lastAcceptedBatchReceipt() instanceof DeclaredBatchOutputClaim claim) {
            claim.bindOutputReceiver((grid, key, amount) -> receiveDeclared(job, grid, key, amount));
        }
        task.fired(accepted);
        if (prototype.holder().length > 0) {
            job.obligations.incur(details, accepted.subtract(BigInteger.ONE));
        }
        recordConsumption(job, details, prototype);
    }

    /** Takes what a declared batch hands over on this CPU's grid, up to what the job awaits of it. */
    private BigInteger receiveDeclared(ParallelExecutingCraftingJob job, IGrid grid, AEKey what, BigInteger amount) {
        BigInteger awaited = job.waitingFor.getExact(what);
        if (grid != cluster.host().getGrid() || amount.signum() <= 0 || awaited.signum() <= 0
                || job.link.isCanceled() || job.link.isDone()) {
            return BigInteger.ZERO;
        }
        BigInteger accepted = awaited.min(amount);
        ParallelExecutingCraftingJob.subtract(job.waitingFor, what, accepted);
        job.inventory.insertExact(what, accepted, Actionable.MODULATE);
        return accepted;
    }

    private static WideKeyCounter declaredReturns(IPatternDetails details, ParallelBatchExtraction.Batch prototype,
            BigInteger firings) {
        WideKeyCounter returns = new WideKeyCounter();
        ParallelBatchExtraction.addDeclaredReserves(details, prototype.holder(), firings, returns, returns);
        return returns;
    }

    /**
     * Pays owed firings from the job's stock, pulling what the stock lacks from the network first;
     * an obligation that cannot be paid now moves to the back of the queue.
     */
    private void settleObligations(ParallelExecutingCraftingJob job, IGrid grid, MEStorage storage, Level level,
            @Nullable ParallelBatchExtraction.Probe probe) {
        for (IPatternDetails details : job.obligations.pendingPatterns()) {
            BigInteger owed = job.obligations.pendingFirings(details);
            var reservation = reservation(job);
            BigInteger cap = BigInteger.valueOf(ParallelBatchExtraction.obligationBatchFirings(details, owed));
            BigInteger payable = ParallelBatchExtraction.declaredPayableCeiling(details, job.inventory, level, reservation, cap);
            if (payable.compareTo(cap) < 0) {
                ParallelBatchExtraction.refillObligationBatch(details, job.inventory, level, cap, reservation,
                        refill(grid, storage), probe);
                reservation = reservation(job);
                payable = ParallelBatchExtraction.declaredPayableCeiling(details, job.inventory, level, reservation, cap);
            }
            var paid = payable.signum() > 0
                    ? ParallelBatchExtraction.payDeclaredObligation(details, job.inventory, level, payable, reservation, probe)
                    : null;
            if (paid == null) {
                job.obligations.noteSettlementAttempt(details);
                continue;
            }
            // The paid inputs belong to the host, which declared it has them.
            job.obligations.settle(details, paid.exactExecutions());
            recordConsumption(job, details, paid);
        }
    }

    private ParallelBatchExtraction.ObligationRefill refill(IGrid grid, MEStorage storage) {
        return new ParallelBatchExtraction.ObligationRefill() {
            @Override
            public long pull(@Nullable AEKey what, long wanted) {
                return what == null || wanted <= 0 ? 0 : storage.extract(what, wanted, Actionable.MODULATE, cluster.source());
            }

            @Override
            public long probe(@Nullable AEKey what, long wanted) {
                return what == null || wanted <= 0 ? 0 : storage.extract(what, wanted, Actionable.SIMULATE, cluster.source());
            }

            @Override
            public List<AEKey> sameFamilyKeys(@Nullable AEKey sample) {
                List<AEKey> family = new ArrayList<>();
                if (sample != null) {
                    for (AEKey key : grid.getStorageService().getCachedInventory().keySet()) {
                        if (sample.getPrimaryKey().equals(key.getPrimaryKey())) {
                            family.add(key);
                        }
                    }
                }
                return family;
            }
        };
    }

    private ParallelPlanReservation reservation(ParallelExecutingCraftingJob job) {
        Map<AEKey, Long> pool = new HashMap<>();
        for (Object2LongMap.Entry<AEKey> entry : job.inventory.list) {
            pool.put(entry.getKey(), entry.getLongValue());
        }
        return ParallelPlanReservation.build(job.tasks.entrySet(), pool, job.allocation, job.unboundedKeys,
                job.ringSeeds.seedDemandsByFamily(), job.obligations);
    }

    private static void recordConsumption(ParallelExecutingCraftingJob job, IPatternDetails details,
            ParallelBatchExtraction.Batch batch) {
        KeyCounter[] holder = batch.holder();
        WideKeyCounter[] exactPaid = batch.exactPaid();
        for (int slot = 0; slot < holder.length; slot++) {
            if (holder[slot] == null) {
                continue;
            }
            for (Object2LongMap.Entry<AEKey> paid : holder[slot]) {
                WideKeyCounter wide = exactPaid == null ? null : exactPaid[slot];
                job.allocation.recordConsumption(details, paid.getKey(), wide != null && wide.containsKey(paid.getKey())
                        ? wide.getExact(paid.getKey()) : BigInteger.valueOf(paid.getLongValue()));
            }
        }
    }

    /** Takes into the job what a partial job still misses, as far as the network has it now. */
    private void pullMissing(ParallelExecutingCraftingJob job, MEStorage storage) {
        for (AEKey key : List.copyOf(toList(job.missing))) {
            BigInteger taken = take(storage, key, job.missing.getExact(key), job);
            ParallelExecutingCraftingJob.subtract(job.missing, key, taken);
        }
    }

    /**
     * Delivers the final output the job holds beyond what its outstanding firings still consume: to
     * the requester first, then to the network. What neither takes stays with the job.
     */
    private void deliver(ParallelExecutingCraftingJob job, MEStorage storage, Level level) {
        AEKey output = job.finalOutput;
        BigInteger stillNeeded = BigInteger.ZERO;
        for (var task : job.tasks.entrySet()) {
            PlanAmount outstanding = RingSeedLedger.outstandingFirings(task.getValue().exactRemaining(),
                    job.obligations.pendingFiringsWide(task.getKey()));
            if (outstanding.signum() > 0) {
                stillNeeded = stillNeeded.add(outstanding.exactValue().multiply(
                        ParallelBatchExtraction.wholePatternAskPerFiring(task.getKey(), output, false, level)));
            }
        }
        BigInteger deliverable = job.inventory.amount(output).subtract(stillNeeded).min(job.remainingOutput);
        if (deliverable.signum() <= 0) {
            return;
        }
        BigInteger left = job.inventory.extractExact(output, deliverable, Actionable.MODULATE);
        BigInteger handedOver = left;
        while (job.requester != null && left.signum() > 0) {
            long chunk = saturate(left);
            long accepted = job.requester.insertCraftedItems(job.link, output, chunk, Actionable.MODULATE);
            left = left.subtract(BigInteger.valueOf(Math.max(0, accepted)));
            if (accepted < chunk) {
                break;
            }
        }
        left = insert(storage, output, left);
        keep(job, output, left);
        job.remainingOutput = job.remainingOutput.subtract(handedOver.subtract(left));
    }

    /** Puts everything the job holds back into the network; true once nothing is left. */
    private boolean returnInventory(ParallelExecutingCraftingJob job, MEStorage storage) {
        for (AEKey key : List.copyOf(job.inventory.list.keySet())) {
            BigInteger held = job.inventory.extractExact(key, job.inventory.amount(key), Actionable.MODULATE);
            keep(job, key, insert(storage, key, held));
        }
        return job.inventory.isEmpty();
    }

    /** Puts back into the job what could not leave it. */
    private static void keep(ParallelExecutingCraftingJob job, AEKey key, BigInteger amount) {
        if (amount.signum() > 0) {
            job.inventory.insertExact(key, amount, Actionable.MODULATE);
        }
    }

    /** Extracts up to {@code amount} from the network into the job, in long-sized steps. */
    private BigInteger take(MEStorage storage, AEKey key, BigInteger amount, ParallelExecutingCraftingJob job) {
        BigInteger taken = BigInteger.ZERO;
        while (taken.compareTo(amount) < 0) {
            long chunk = saturate(amount.subtract(taken));
            long got = storage.extract(key, chunk, Actionable.MODULATE, cluster.source());
            if (got <= 0) {
                break;
            }
            job.inventory.insert(key, got, Actionable.MODULATE);
            taken = taken.add(BigInteger.valueOf(got));
        }
        return taken;
    }

    /** Inserts into the network in long-sized steps; returns what it would not take. */
    private BigInteger insert(MEStorage storage, AEKey key, BigInteger amount) {
        BigInteger left = amount;
        while (left.signum() > 0) {
            long chunk = saturate(left);
            long inserted = storage.insert(key, chunk, Actionable.MODULATE, cluster.source());
            left = left.subtract(BigInteger.valueOf(Math.max(0, inserted)));
            if (inserted < chunk) {
                break;
            }
        }
        return left;
    }

    private static void await(ParallelExecutingCraftingJob job, KeyCounter returns, boolean expect) {
        for (Object2LongMap.Entry<AEKey> entry : returns) {
            if (expect) {
                job.waitingFor.add(entry.getKey(), entry.getLongValue());
            } else {
                ParallelExecutingCraftingJob.subtract(job.waitingFor, entry.getKey(), BigInteger.valueOf(entry.getLongValue()));
            }
        }
    }

    private static void awaitExact(ParallelExecutingCraftingJob job, WideKeyCounter returns, boolean expect) {
        for (AEKey key : returns.keys()) {
            if (expect) {
                job.waitingFor.add(key, returns.getExact(key));
            } else {
                ParallelExecutingCraftingJob.subtract(job.waitingFor, key, returns.getExact(key));
            }
        }
    }

    private static Function<AEItemKey, @Nullable IPatternDetails> patternsByDefinition(
            appeng.me.service.helpers.NetworkCraftingProviders providers) {
        Map<AEItemKey, IPatternDetails> byDefinition = new HashMap<>();
        for (AEKey craftable : providers.getCraftables()) {
            for (IPatternDetails pattern : providers.getCraftingFor(craftable)) {
                byDefinition.putIfAbsent(pattern.getDefinition(), pattern);
            }
        }
        return byDefinition::get;
    }

    private static BigInteger exact(WideLedgerSnapshot ledgers, WideAmountKind kind, AEKey key, long narrowed) {
        BigInteger wide = ledgers.get(kind, key);
        return wide != null ? wide : BigInteger.valueOf(narrowed);
    }

    private static List<AEKey> toList(WideKeyCounter counter) {
        List<AEKey> keys = new ArrayList<>();
        counter.keys().forEach(keys::add);
        return keys;
    }

    private static long saturate(BigInteger amount) {
        return amount.signum() <= 0 ? 0L : amount.min(WideCeilings.LONG_ACCOUNT).longValue();
    }
}
