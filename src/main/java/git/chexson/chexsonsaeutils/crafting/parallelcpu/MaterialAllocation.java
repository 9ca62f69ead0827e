/*
 * Declares the contract for per-pattern material allocation in the parallel crafting CPU. It
 * covers amounts assigned to, enveloped for and eaten by each pattern, both per key and per key
 * family. Implementations take claims through adopt and grow or narrow shares through mintShare
 * and narrowArrival. They also record consumption, expose rows for an ordered set of patterns, and
 * persist each pattern's state as NBT.
 */
package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

interface MaterialAllocation {

    enum Source {
        NONE,
        PLAN,
        SUBMIT
    }

    record KeyAmount(AEKey key, PlanAmount amount) {
    }

    record Row(IPatternDetails pattern, List<KeyAmount> assigned, List<KeyAmount> envelopes, List<KeyAmount> eaten) {
        /**
         * List.copyOf gives unmodifiable copies and throws NullPointerException for a null list or
         * a null element. A Row's lists therefore never change after construction and never hold
         * nulls.
         */
        public Row {
            assigned = List.copyOf(assigned);
            envelopes = List.copyOf(envelopes);
            eaten = List.copyOf(eaten);
        }
    }

    CompoundTag writePatternToNBT(IPatternDetails pattern, HolderLookup.Provider registries);

    void readPatternFromNBT(IPatternDetails pattern, CompoundTag tag, HolderLookup.Provider registries);

    boolean adopt(Map<IPatternDetails, WideKeyCounter> claimsByPattern,
                  Map<IPatternDetails, WideKeyCounter> residualLedger);

    void registerSubmitPattern(IPatternDetails pattern);

    void mintShare(IPatternDetails pattern, AEKey key, BigInteger quantity);

    void recordConsumption(IPatternDetails pattern, AEKey key, long amount);

    void recordConsumption(IPatternDetails pattern, AEKey key, BigInteger amount);

    /**
     * The total and retained pool amounts are nullable, but the gross crafted amount is not marked
     * so.
     */
    void narrowArrival(Iterable<IPatternDetails> eligibleConsumers,
                       AEKey key,
                       @Nullable PlanAmount totalPool,
                       @Nullable PlanAmount retainedPool,
                       PlanAmount grossCraftedBeforeConsumption);

    Source source();

    boolean hasAllocation();

    int allocatedPatternCount();

    boolean hasPatternQuota(@Nullable IPatternDetails pattern);

    boolean hasQuotaBasis(@Nullable IPatternDetails pattern, @Nullable AEKey key);

    PlanAmount assignedAmount(IPatternDetails pattern, AEKey key);

    PlanAmount envelopeAmount(IPatternDetails pattern, AEKey key);

    PlanAmount eatenAmount(IPatternDetails pattern, AEKey key);

    PlanAmount assignedFamilyAmount(IPatternDetails pattern, AEKey key);

    PlanAmount eatenFamilyAmount(IPatternDetails pattern, AEKey key);

    PlanAmount rawFamilyBalance(IPatternDetails pattern, AEKey key);

    /**
     * Unlike the other amount queries, this one may return null, so callers must check for it.
     */
    @Nullable
    PlanAmount remainingFamilyQuota(IPatternDetails pattern, AEKey key);

    List<Row> rows(Iterable<IPatternDetails> orderedPatterns);
}
