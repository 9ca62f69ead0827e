/*
 * Builds the paid input batches for parallel crafting. For a pattern and a requested firing count,
 * prepareUniform picks one candidate key per input slot and lowers the count to the tightest slot
 * under stock, reservation and family-quota bounds. It then extracts each slot's exact need into a
 * per-slot holder, and a failed payment hands back everything taken so far through reinjectTaken.
 * prepare tries that path on the long lane and falls back to one template-by-template firing; unit
 * prototypes and declared obligations reuse the same search on the wide BigInteger lane.
 * refillObligationBatch pulls shortfalls from outside through an ObligationRefill. An optional
 * Probe, threaded through every path, collects counters and readout lines that explain why a batch
 * shrank or failed.
 */
package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.execution.InputTemplate;
import appeng.crafting.inv.ListCraftingInventory;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideCraftingInventory;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.material.SlotAccount;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class ParallelBatchExtraction {
    /**
     * How many declared candidates describeDeclaredCandidates writes out in full. Any further ones
     * only add to the "+N more" suffix, so a slot with six candidates reads three entries and "+3
     * more".
     */
    private static final int CANDIDATE_READOUT_LIMIT = 3;

    /** Max same-family keys shown in the refill network readout - a render limit only. */
    static final int NETWORK_FAMILY_READOUT_LIMIT = 4;

    private ParallelBatchExtraction() {
    }

    /**
     * The paid inputs of one batch. holder has one KeyCounter per input slot, indexed like
     * details.getInputs(). executions is the firing count saturated to a long, while
     * exactExecutions keeps the exact count for the wide lane. Both nullable arrays stay null
     * unless a payment path filled them.
     */
    record Batch(KeyCounter[] holder, long executions, @Nullable WideKeyCounter[] exactPaid,
            @Nullable WideKeyCounter[] mintedUnits, BigInteger exactExecutions) {
        /**
         * Used where the firing count already fits a long, so the exact count is built from it; a
         * 5-firing batch gets exactExecutions 5.
         */
        Batch(KeyCounter[] holder, long executions, @Nullable WideKeyCounter[] exactPaid, @Nullable WideKeyCounter[] mintedUnits) {
            this(holder, executions, exactPaid, mintedUnits, BigInteger.valueOf(executions));
        }

        Batch(KeyCounter[] holder, long executions) {
            this(holder, executions, null, null);
        }

        /**
         * These accessors only restate the record's nullable contract. Callers such as
         * reinjectInputs must handle null, which is the common case for batches paid fully on the
         * long lane.
         */
        @Nullable
        @Override
        public WideKeyCounter[] exactPaid() {
            return this.exactPaid;
        }

        @Nullable
        @Override
        public WideKeyCounter[] mintedUnits() {
            return this.mintedUnits;
        }
        // exactPaid holds exact amounts for slots paid beyond the long holder;
        // mintedUnits holds units minted from unbounded supply, which are never returned to the pool.
    }

    /**
     * Diagnostics collected while batches are prepared, paid and refilled. The extraction code
     * only writes to it, apart from the lastBind fields, which noteLoss copies into the
     * worst-request readout. Counters only grow, and readout strings hold either the first or the
     * latest value, as each method documents.
     */
    static final class Probe {
        /**
         * uniformOk and uniformFallback are counted by prepare for each request, depending on
         * whether the uniform path succeeded. noCandidate counts slots that aborted a search, and
         * takenMismatch counts payments whose extracted amount differed from the need. resClamp
         * and familyClamp count templates whose firings were lowered by the reservation or by the
         * family quota.
         */
        long uniformOk;
        long uniformFallback;
        long noCandidate;
        long takenMismatch;
        long resClamp;
        long familyClamp;
        // Readout of the last no-candidate slot: the best-stocked candidate, its stored amount and its quota
        // (-2 when there is no reservation or no candidate).
        String noCandKey = "";
        long noCandStored;
        long noCandQuota = -2;
        // The same no-candidate terms classified by what the pool offered.
        long ncEmpty;
        long ncLocked;
        long ncShort;
        long ncNoListing;
        /**
         * Details of the most recent candidate that was payable on site but held back by the
         * reservation. Each locked candidate overwrites them.
         */
        String ncLockedOwner = "";
        int ncLockedSlot = -1;
        String ncLockedKey = "";
        long ncLockedStored;
        long ncLockedUnits;
        long ncLockedUsable;
        /**
         * Sum of the executions of every successful uniform batch, added in prepare.
         */
        long execSum;
        // The worst request seen: how far it fell short of what was requested, and why.
        long lostCount;
        long lostFirings;
        long lostReq;
        long lostGot;
        /**
         * lostPwr stores -1 when the power ceiling in the request context was Long.MAX_VALUE, so
         * an unbounded ceiling reads distinctly from a real one.
         */
        long lostPwr;
        long lostCap;

        /**
         * Classifies why a slot yielded no candidate by re-running the same template listing as
         * the search. Only a candidate that becomes the new best-stocked one is tested for on-site
         * payability and reservation lock; a later candidate with less stock is skipped before
         * those tests. Example: multiplier 2 and template amount 3 give 6 units per firing. A best
         * candidate with 4 stored is not payable on site, so with no other candidates the call
         * counts ncEmpty.
         */
        void noteNoCandidate(int slotIndex, IPatternDetails.IInput slot, ListCraftingInventory inventory,
                @Nullable Level level, IPatternDetails details, ParallelPlanReservation reservation) {
            // Starts at -1 so that a listed candidate with zero stored still becomes the best and
            // records its key and quota.
            long bestStored = -1;
            boolean anyPayableOnSite = false;
            boolean locked = false;
            boolean sawCandidate = false;
            String bestKey = "<none>";
            if (slot != null && slot.getPossibleInputs() != null) {
                List<InputTemplate> templates = usableTemplates(inventory, slot, level, reservation);
                // The same substitutable test the extraction gate applies, so the readout shows the bound that blocked it.
                boolean substitutable = reservation != null && countDistinctKeys(templates) > 1;
                for (InputTemplate template : templates) {
                    if (template == null || template.key() == null) {
                        continue;
                    }
                    AEKey key = template.key();
                    // Exact units, so an overflowing long demand cannot read as payable.
                    BigInteger exactUnits = exactUnits(slot.getMultiplier(), template.amount());
                    // Zero or less only when the multiplier or the template amount is not
                    // positive; such templates are not real candidates and are skipped.
                    long units = saturate(exactUnits);
                    if (units <= 0L) {
                        continue;
                    }
                    sawCandidate = true;
                    // SIMULATE reads the extractable amount without changing the inventory.
                    long stored = inventory.extract(key, Long.MAX_VALUE, Actionable.SIMULATE);
                    // Read out the largest stored candidate.
                    if (stored <= bestStored) {
                        continue;
                    }
                    bestStored = stored;
                    bestKey = key.toString();
                    // The quota readout follows the best-stocked candidate, not the one that
                    // failed last.
                    noCandQuota = reservation == null ? -2 : reservation.quotaFor(key, details, slot);
                    // Payable on site only if the exact stored amount covers one firing.
                    if (exactStored(inventory, key).compareTo(exactUnits) < 0) {
                        continue;
                    }
                    anyPayableOnSite = true;
                    // Asks the reservation what it frees for a single firing, using the same
                    // substitutable flag as the extraction gate.
                    long usable = reservation == null ? stored : reservation.usableFor(
                            key, stored, details, 1L, slot, substitutable);
                    // The candidate has the stock but the reservation leaves less than one
                    // firing's units, so the slot is locked rather than short.
                    if (usable < units) {
                        locked = true;
                        ncLockedOwner = details == null ? "?" : String.valueOf(details.getDefinition());
                        ncLockedSlot = slotIndex;
                        ncLockedKey = key.toString();
                        ncLockedStored = stored;
                        ncLockedUnits = units;
                        ncLockedUsable = usable;
                    }
                }
            }
            // No template had positive units, so the readout falls back to zero stored and the -2
            // no-quota sentinel.
            if (bestStored < 0L) {
                noCandStored = 0L;
                noCandQuota = -2;
            } else {
                noCandStored = bestStored;
            }
            // Every declared candidate of the failing slot is read out, not only the one the tally keyed.
            noCandKey = (details == null ? "?" : String.valueOf(details.getDefinition())
                    + ParallelCraftingCpuLogic.patternIdentityTag(details))
                    + "#slot" + slotIndex + " " + (bestStored < 0L ? "no-candidate" : bestKey)
                    + " declared=[" + describeDeclaredCandidates(slot, inventory, level, reservation, details) + "]";
            // Locked wins over short: a slot where some candidate was reservation-locked is
            // counted as locked, even if another was payable on site.
            if (locked) {
                ncLocked++;
            } else if (anyPayableOnSite) {
                ncShort++;
            } else if (!sawCandidate) {
                ncNoListing++;
            } else {
                ncEmpty++;
            }
        }

        /** Lists the slot's declared candidates with pool amount, unbounded flag, quota and acceptance. */
        private static String describeDeclaredCandidates(@Nullable IPatternDetails.IInput slot, ListCraftingInventory inventory,
                @Nullable Level level, @Nullable ParallelPlanReservation reservation, @Nullable IPatternDetails details) {
            if (slot == null || slot.getPossibleInputs() == null) {
                return "<none>";
            }
            // Walks the declared stacks rather than the usable templates, so candidates that are
            // not stored or not accepted are still listed, with their pool amount and accepts
            // flag.
            GenericStack[] declared = slot.getPossibleInputs();
            StringBuilder table = new StringBuilder();
            int listed = 0;
            int skipped = 0;
            for (GenericStack candidate : declared) {
                if (candidate == null || candidate.what() == null) {
                    continue;
                }
                if (listed >= CANDIDATE_READOUT_LIMIT) {
                    // Count the candidates past the limit so the line shows it was cut.
                    skipped++;
                    continue;
                }
                // The post-increment puts ", " before every entry except the first.
                if (listed++ > 0) {
                    table.append(", ");
                }
                table.append(candidate.what())
                        .append(" x").append(candidate.amount())
                        .append(" pool=").append(exactStored(inventory, candidate.what()))
                        .append(" unbounded=").append(reservation != null && reservation.isUnboundedSupply(candidate.what()) ? "yes" : "no")
                        .append(" quota=").append(describeQuotaBasis(reservation, candidate.what(), details, slot))
                        .append(" accepts=").append(slot.isValid(candidate.what(), level) ? "yes" : "no");
            }
            if (skipped > 0) {
                table.append(", +").append(skipped).append(" more");
            }
            return table.toString();
        }

        /** The quota a candidate is checked against: its exact value, or 无口径 when there is none. */
        private static String describeQuotaBasis(@Nullable ParallelPlanReservation reservation, @Nullable AEKey key,
                @Nullable IPatternDetails details, @Nullable IPatternDetails.IInput slot) {
            if (reservation == null || details == null) {
                return "无口径";
            }
            PlanAmount quota = reservation.quotaExact(key, details, slot);
            if (quota == null) {
                return "无口径";
            }
            // A zero quota prints as "0"; any other quota prints its exact value.
            return quota.signum() == 0L ? "0" : quota.exactValue().toString();
        }

        // Context of the worst request: its pattern class and the key that bound it.
        String lostCls = "";
        String lostBindKey = "";
        long lostBindStored;
        long lostBindDemand;
        // Declared-reserve pushes, their firings and rejections.
        long declaredPushes;
        BigInteger declaredFiringsSum = BigInteger.ZERO;
        long declaredRejected;
        // Declared rejections counted by reason.
        final Map<String, Long> declaredNullReasons = new LinkedHashMap<>();

        /**
         * Counts rejections per reason string. The first sighting stores 1, each repeat adds 1,
         * and the LinkedHashMap keeps first-seen order for the readout.
         */
        void noteDeclaredRejectReason(String why) {
            declaredNullReasons.merge(why, 1L, Long::sum);
        }

        /** Rejected declared cells with their counts; bounded, cells past the limit are only counted. */
        final Map<String, Long> declaredRejectCells = new LinkedHashMap<>();
        /**
         * Number of distinct rejected cells that arrived after the four-cell limit was full.
         */
        long declaredRejectCellsDropped;
        private static final int DECLARED_REJECT_CELL_LIMIT = 4;
        // Obligation batches, their firings and the largest single obligation.
        long obligationBatches;
        long obligationFiringsSum;
        long obligationOwedMax;
        // Obligation refill: batches refilled and units pulled from the network.
        long obligationRefillBatches;
        long obligationRefillUnits;
        /**
         * refillChunks counts refill pulls that delivered at least one unit; noteRefillChunk
         * updates it together with refillExactUnits and refillUnitsPerKey.
         */
        long refillChunks;

        /**
         * A cell already kept keeps counting even after the map is full. Only new distinct cells
         * past four are dropped into the counter; a fifth distinct cell leaves the map unchanged
         * and raises declaredRejectCellsDropped to 1.
         */
        void noteDeclaredRejectedCell(String cell) {
            if (declaredRejectCells.containsKey(cell)) {
                declaredRejectCells.merge(cell, 1L, Long::sum);
            } else if (declaredRejectCells.size() >= DECLARED_REJECT_CELL_LIMIT) {
                declaredRejectCellsDropped++;
            } else {
                declaredRejectCells.put(cell, 1L);
            }
        }

        // Refill units pulled, in total and per key.
        BigInteger refillExactUnits = BigInteger.ZERO;
        final Map<AEKey, BigInteger> refillUnitsPerKey = new LinkedHashMap<>();
        /**
         * paidChunks counts payInChunks extractions that moved units: one per non-empty long
         * chunk, or one for a whole exact extraction from a wide inventory.
         */
        long paidChunks;
        BigInteger paidExactUnits = BigInteger.ZERO;
        // Readout of the first cell that blocked this round's batch.
        String blockedCell = "";
        // Stuck refill cells, grouped by the pattern that computed them; cells past the limit are only counted.
        private final Map<IPatternDetails, List<RefillBlockedCell>> refillBlockedCells = new LinkedHashMap<>();
        private static final int REFILL_BLOCKED_CELL_LIMIT = 4;
        /**
         * Counts kept cells across all patterns together, so the limit of four is shared by the
         * whole probe, not applied per pattern.
         */
        private long refillBlockedCellsKept;
        long refillBlockedCellsDropped;

        /** One stuck refill cell; {@code describe} renders it with or without its pattern label. */
        private static final class RefillBlockedCell {
            private final String patternLabel;
            private final int slotIndex;
            @Nullable
            private final AEKey key;
            private final long got;
            private final BigInteger landed;
            private final String why;
            /**
             * Empty until noteRefillNetworkReadout fills it. It is set at most once, because that
             * method only matches cells whose readout is still empty.
             */
            private String networkReadout = "";

            private RefillBlockedCell(String patternLabel, int slotIndex, @Nullable AEKey key, String why, long got,
                    BigInteger landed) {
                this.patternLabel = patternLabel;
                this.slotIndex = slotIndex;
                this.key = key;
                this.why = why;
                this.got = got;
                this.landed = landed;
            }

            /**
             * Replaces every space with an underscore, so each cell renders as one token, with any
             * attached network readout joined in as well.
             */
            private String describe(boolean withPatternLabel) {
                return ((withPatternLabel ? patternLabel + " " : "")
                        + "slot#" + slotIndex + " " + (key == null ? "<none>" : key)
                        + " got=" + got + " landed=" + landed + " why=" + why + networkReadout)
                        .replace(' ', '_');
            }
        }

        /**
         * {@code details} is the pattern that computed this slot's refill; it is identity-keyed the same way
         * {@link #firstFailingCellByPattern} keys failing cells.
         */
        void noteRefillBlockedCell(@Nullable IPatternDetails details, int slotIndex, @Nullable AEKey key, String why, long got, BigInteger landed) {
            // One cell per slot is enough context and keeps a stuck slot from flooding the limit.
            List<RefillBlockedCell> cells = refillBlockedCells.get(details);
            if (cells != null) {
                for (RefillBlockedCell cell : cells) {
                    if (cell.slotIndex == slotIndex) {
                        return;
                    }
                }
            }
            if (refillBlockedCellsKept >= REFILL_BLOCKED_CELL_LIMIT) {
                refillBlockedCellsDropped++;
                return;
            }
            // The label is computed when the cell is recorded, so later changes to the pattern do
            // not alter it.
            refillBlockedCells.computeIfAbsent(details, ignored -> new ArrayList<>())
                    .add(new RefillBlockedCell(refillPatternLabel(details), slotIndex, key, why, got, landed));
            refillBlockedCellsKept++;
        }

        /**
         * Renders the first output key and the pattern's class name in angle brackets; "?" stands
         * in when the first output or its key is missing.
         */
        private static String refillPatternLabel(@Nullable IPatternDetails details) {
            if (details == null) {
                return "<样板?>";
            }
            List<GenericStack> outputs = details.getOutputs();
            String head = (outputs == null || outputs.isEmpty() || outputs.get(0) == null
                    || outputs.get(0).what() == null)
                    ? "?" : ParallelCraftingCpuLogic.describeKey(outputs.get(0).what());
            return "<" + head + " " + details.getClass().getSimpleName() + ">";
        }

        /** First recorded stuck refill cell, without its pattern label. */
        String refillBlockedCell() {
            // Returns the first cell of the first pattern in recording order, which is the
            // earliest cell kept by this probe.
            for (List<RefillBlockedCell> cells : refillBlockedCells.values()) {
                if (!cells.isEmpty()) {
                    return cells.get(0).describe(false);
                }
            }
            return "";
        }

        /**
         * Joins every kept cell with '/' and its pattern label. With three cells dropped and two
         * kept it reads "obWhy更多=3/cellA/cellB"; the separator after the prefix is added only when
         * at least one cell was kept.
         */
        String describeRefillBlockedCells() {
            StringBuilder described = new StringBuilder();
            for (List<RefillBlockedCell> cells : refillBlockedCells.values()) {
                for (RefillBlockedCell cell : cells) {
                    if (described.length() > 0) {
                        described.append('/');
                    }
                    described.append(cell.describe(true));
                }
            }
            if (refillBlockedCellsDropped > 0L) {
                described.insert(0, "obWhy更多=" + refillBlockedCellsDropped + (described.length() > 0 ? "/" : ""));
            }
            return described.toString();
        }

        /** Stuck refill cells belonging to one pattern only. */
        String refillBlockedCellsFor(@Nullable IPatternDetails details) {
            // A null pattern returns empty here, even though noteRefillBlockedCell can store cells
            // under a null key.
            List<RefillBlockedCell> cells = details == null ? null : refillBlockedCells.get(details);
            if (cells == null || cells.isEmpty()) {
                return "";
            }
            StringBuilder described = new StringBuilder();
            for (RefillBlockedCell cell : cells) {
                if (described.length() > 0) {
                    described.append('/');
                }
                described.append(cell.describe(false));
            }
            return described.toString();
        }

        /** Attaches a network readout, once, to the pattern's matching stuck cell on this slot that got nothing. */
        void noteRefillNetworkReadout(@Nullable IPatternDetails details, int slotIndex, AEKey key, Supplier<String> networkReadout) {
            List<RefillBlockedCell> cells = details == null ? null : refillBlockedCells.get(details);
            if (cells == null) {
                return;
            }
            for (RefillBlockedCell cell : cells) {
                if (cell.slotIndex == slotIndex && cell.got == 0L
                        && Objects.equals(cell.key, key)
                        && cell.networkReadout.isEmpty()) {
                    cell.networkReadout = networkReadout.get();
                    return;
                }
            }
        }

        /**
         * Both arrays are indexed by MinCellScope ordinal; a firing count of -1 marks a scope with
         * no recorded cell.
         */
        private final String[] minCells = newMinCellCells();
        private final long[] minCellFiringsByScope = newMinCellFirings();
        private static final String CELL_SEP_COMMA = ",";

        /** The payment path a minimum cell was recorded on; each scope keeps its own minimum. */
        enum MinCellScope {
            /** Unit prototype measurement. */
            PROTOTYPE("原型"),
            /** Batch holder payment. */
            HOLDER("holder"),
            /** Declared obligation payment. */
            OBLIGATION("义务");

            final String label;

            MinCellScope(String label) {
                this.label = label;
            }
        }

        static String[] newMinCellCells() {
            // Indexed by scope ordinal; empty rather than null so an unset cell reads cleanly.
            String[] cells = new String[MinCellScope.values().length];
            Arrays.fill(cells, "");
            return cells;
        }

        static long[] newMinCellFirings() {
            long[] firings = new long[MinCellScope.values().length];
            Arrays.fill(firings, -1L);
            return firings;
        }

        /**
         * Keeps, per scope, the readout of the cell that allowed the fewest firings. Counts below
         * one are ignored, and a tie keeps the earlier cell because only a strictly smaller count
         * replaces it. Example: HOLDER notes 12, then 5, then 5 again, so it keeps the first cell
         * with 5.
         */
        void noteMinCell(MinCellScope scope, int slotIndex, @Nullable AEKey key, BigInteger exactUnits,
                BigInteger exactAvailable, @Nullable PlanAmount quota, long usableReadout,
                BigInteger exactKeyAsk, BigInteger exactFamilyAsk, long cap, long cellFirings) {
            if (cellFirings < 1L) {
                return;
            }
            int index = scope.ordinal();
            if (minCellFiringsByScope[index] < 0L || cellFirings < minCellFiringsByScope[index]) {
                minCellFiringsByScope[index] = cellFirings;
                minCells[index] = cellReadout(slotIndex, key, exactUnits, exactAvailable,
                        quota, usableReadout, exactKeyAsk, exactFamilyAsk, cap) + ",份数=" + cellFirings;
            }
        }

        /** All scopes as one line, each part stamped with its scope label. */
        String describeMinCell() {
            return describeMinCells(minCells);
        }

        /** {@link MinCellScope}-stamped rendering of a cell set. */
        static String describeMinCells(String[] cells) {
            StringBuilder described = new StringBuilder();
            for (MinCellScope scope : MinCellScope.values()) {
                if (described.length() > 0) {
                    described.append(',');
                }
                String cell = cells[scope.ordinal()];
                described.append("minCell[").append(scope.label).append("]=")
                        .append(cell == null || cell.isEmpty() ? "-" : cell);
            }
            return described.toString();
        }

        /** Merges this probe's minimum cells into the given arrays, keeping the smaller firings per scope. */
        void absorbMinCellsInto(String[] cells, long[] firings) {
            for (MinCellScope scope : MinCellScope.values()) {
                int index = scope.ordinal();
                if (minCellFiringsByScope[index] >= 0L
                        && (firings[index] < 0L || minCellFiringsByScope[index] < firings[index])) {
                    firings[index] = minCellFiringsByScope[index];
                    cells[index] = minCells[index];
                }
            }
        }

        // The last pattern the refill computed for.
        String lastRefillPattern = "";

        /**
         * Overwrites the previous value, so only the pattern of the latest refill call is kept.
         * The readout shows the first output, the class name and the number of input slots.
         */
        void noteRefillComputedPattern(@Nullable IPatternDetails details) {
            if (details == null) {
                return;
            }
            List<GenericStack> outputs = details.getOutputs();
            String head = (outputs == null || outputs.isEmpty() || outputs.get(0) == null)
                    || outputs.get(0).what() == null
                    ? "?" : outputs.get(0).what().toString();
            lastRefillPattern = head + "(" + details.getClass().getSimpleName()
                    + ",槽数=" + (details.getInputs() == null ? 0 : details.getInputs().length) + ")"
                    + ParallelCraftingCpuLogic.patternIdentityTag(details);
        }

        /**
         * Renders a cell with its two bound quotients. Example: 100 available over a key ask of 30
         * gives 现场商=3, and a quota of 50 over a family ask of 20 gives 族商=2, so the family quota
         * binds at 2 firings. A non-positive key ask prints "?".
         */
        private static String cellReadout(int slotIndex, @Nullable AEKey key, BigInteger exactUnits,
                BigInteger exactAvailable, @Nullable PlanAmount quota, long usableReadout,
                BigInteger exactKeyAsk, BigInteger exactFamilyAsk, long cap) {
            // This cell's batch limit under each bound - the smaller quotient is the one that binds.
            String onSiteQuotient = exactKeyAsk.signum() > 0L
                    ? exactAvailable.divide(exactKeyAsk).toString() : "?";
            String familyQuotient = quota == null || exactFamilyAsk.signum() <= 0L
                    ? "无口径" : quota.exactValue().divide(exactFamilyAsk).toString();
            return ("slot#" + slotIndex + "," + key + ",每发=" + exactUnits
                    + ",池内=" + exactAvailable
                    + ",配额=" + (quota == null ? "无口径" : quota.exactValue().toString())
                    + ",usableFor=" + usableReadout
                    + ",现场商=" + onSiteQuotient
                    + ",族商=" + familyQuotient
                    + ",cap=" + cap)
                    .replace(' ', '_');
        }

        /**
         * The first cell that failed a slot of one pattern, with its readout line and the firings it could
         * still pay.
         */
        record FailingCell(int slotIndex, @Nullable AEKey key, String line,
                @Nullable BigInteger payableFirings) {
        }

        /**
         * Only the first failing cell per pattern is kept; later failures of the same pattern are
         * ignored by noteFailingCell.
         */
        private final Map<IPatternDetails, FailingCell> firstFailingCellByPattern = new HashMap<>();

        /** Records the first failing cell of the round and the first failing cell of each pattern. */
        void noteFailingCell(@Nullable IPatternDetails owner, int slotIndex, @Nullable AEKey key, BigInteger exactUnits,
                BigInteger exactAvailable, @Nullable PlanAmount quota, long usableReadout,
                BigInteger exactKeyAsk, BigInteger exactFamilyAsk, long cap,
                @Nullable BigInteger payableFirings) {
            // blockedCell is cleared at the start of every prepareUniform search, so "first of
            // this round" means the first failure in the current search.
            boolean firstOfThisRound = blockedCell.isEmpty();
            boolean firstOfThisPattern = owner != null && !firstFailingCellByPattern.containsKey(owner);
            if (!firstOfThisRound && !firstOfThisPattern) {
                return;
            }
            String line = cellReadout(slotIndex, key, exactUnits, exactAvailable,
                    quota, usableReadout, exactKeyAsk, exactFamilyAsk, cap);
            if (firstOfThisRound) {
                blockedCell = line;
            }
            if (firstOfThisPattern) {
                firstFailingCellByPattern.put(owner, new FailingCell(slotIndex, key, line, payableFirings));
            }
        }

        /** The first failing cell recorded for {@code owner}, or null if none. */
        @Nullable
        FailingCell failingCell(@Nullable IPatternDetails owner) {
            return owner == null ? null : firstFailingCellByPattern.get(owner);
        }

        private long ctxRequested;
        private long ctxPwr = Long.MAX_VALUE;
        private long ctxCap;
        private String ctxCls = "";
        private long lastBindStored;
        private long lastBindDemand;
        private AEKey lastBindKey;

        /**
         * noteLoss compares later results against ctxRequested. While it is still 0, any got of 1
         * or more returns early and records nothing.
         */
        void noteRequestContext(long requested, long powerCeiling, long hostCap, @Nullable IPatternDetails details) {
            ctxRequested = requested;
            ctxPwr = powerCeiling;
            ctxCap = hostCap;
            ctxCls = details == null ? "?" : details.getClass().getSimpleName();
        }

        /**
         * Every short request raises lostCount, but the detail fields change only when the loss
         * beats the worst so far. Example: 64 requested and 16 granted give a loss of 48, recorded
         * only if 48 exceeds lostFirings.
         */
        private void noteLoss(long got) {
            if (ctxRequested <= got) {
                return;
            }
            lostCount++;
            long lost = ctxRequested - got;
            if (lost <= lostFirings) {
                return;
            }
            lostFirings = lost;
            lostReq = ctxRequested;
            lostGot = got;
            lostPwr = ctxPwr == Long.MAX_VALUE ? -1L : ctxPwr;
            lostCap = ctxCap;
            lostCls = ctxCls;
            lostBindKey = lastBindKey == null ? (got > 1 ? "<requested>" : "<none>") : lastBindKey.toString();
            lostBindStored = lastBindStored;
            lostBindDemand = lastBindDemand;
        }

        /**
         * Called at the start of prepare, prepareUnitPrototype and payDeclaredObligation, so the
         * binding that noteLoss reads belongs to the current search.
         */
        private void resetBinding() {
            lastBindKey = null;
            lastBindStored = 0L;
            lastBindDemand = 0L;
        }

        String describeWorstBinding() {
            return "bind="
                    + lostBindKey + ",stored="
                    + lostBindStored + ",demand="
                    + lostBindDemand;
        }
    }

    @Nullable
    static Batch prepare(IPatternDetails details, ListCraftingInventory inventory, Level level,
            long requestedExecutions, KeyCounter expectedOutputs, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation) {
        return prepare(details, inventory, level, requestedExecutions, expectedOutputs, expectedContainerItems, reservation, null);
    }

    /**
     * Tries a uniform batch on the long lane and falls back to a single firing. Container
     * remainders collect in a local counter and are copied to expectedContainerItems only after a
     * batch is accepted, so a failed request leaves the caller's counters unchanged. Outputs are
     * booked as amount times executions, saturated to Long.MAX_VALUE.
     */
    static Batch prepare(IPatternDetails details, ListCraftingInventory inventory, Level level,
            long requestedExecutions, KeyCounter expectedOutputs, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation, @Nullable Probe probe) {
        // Returns null without touching the inventory when the request is not positive or the
        // pattern has no inputs.
        if (requestedExecutions <= 0L || details.getInputs() == null || details.getInputs().length == 0) {
            return null;
        }
        // Keep every per-firing input and output amount representable in a long.
        long requestable = clampToRepresentablePerFiringAmounts(details, requestedExecutions);
        KeyCounter remainders = new KeyCounter();
        if (probe != null) {
            probe.resetBinding();
        }
        // widePayment false means any slot whose need for the batch exceeds a long makes the
        // uniform path fail; the single-firing fallback then takes over.
        Batch batch = prepareUniform(details, inventory, level, requestable,
                remainders, reservation, probe, false, Probe.MinCellScope.HOLDER);
        if (batch == null) {
            if (probe != null) {
                probe.uniformFallback++;
            }
            remainders.reset(); // the uniform prepare may have added remainders before failing
            // The fallback gets no probe, so only uniformFallback and a loss of one firing are
            // recorded for it.
            batch = prepareSingleFiring(details, inventory, level, remainders, reservation);
            if (batch != null && probe != null) {
                probe.noteLoss(1L);
            }
        } else if (probe != null) {
            probe.uniformOk++;
            probe.execSum += batch.executions();
            probe.noteLoss(batch.executions());
        }
        if (batch == null) {
            return null;
        }
        for (Object2LongMap.Entry<AEKey> remainder : remainders) {
            expectedContainerItems.add(remainder.getKey(), remainder.getLongValue());
        }
        for (GenericStack output : details.getOutputs()) {
            if (output == null || output.what() == null || output.amount() <= 0L) {
                continue;
            }
            // multiplyOrMax saturates, so a product above Long.MAX_VALUE is booked as
            // Long.MAX_VALUE.
            expectedOutputs.add(output.what(), multiplyOrMax(output.amount(), batch.executions()));
        }
        return batch;
    }

    // Payment path: picks one candidate per slot, sizes the batch by the tightest slot, then pays it.
    @Nullable
    private static Batch prepareUniform(IPatternDetails details, ListCraftingInventory inventory, Level level,
            long requestedExecutions, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation, @Nullable Probe probe,
            boolean widePayment, Probe.MinCellScope minCellScope) {
        return prepareUniform(details, inventory, level, BigInteger.valueOf(requestedExecutions),
                expectedContainerItems, reservation, probe, widePayment, minCellScope);
    }

    /**
     * Runs in two phases: a search that assigns each slot a candidate and shrinks the shared
     * firing count, then a payment that extracts exact needs at the final count. Demand already
     * claimed by earlier slots is passed into each search, so a key shared by slots is sized for
     * all of them. Example: two slots each need 2 of key K and 10 are stored. Slot 0 allows 5
     * firings, but slot 1 sees a combined demand of 4 and allows 10/4 = 2, so the batch is 2.
     */
    private static Batch prepareUniform(IPatternDetails details, ListCraftingInventory inventory, Level level,
            BigInteger requestedExecutions, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation, @Nullable Probe probe,
            boolean widePayment, Probe.MinCellScope minCellScope) {
        IPatternDetails.IInput[] inputs = details.getInputs();
        HashMap<AEKey, Long> demandPerFiring = new HashMap<>();
        HashMap<AEKey, BigInteger> exactDemandPerFiring = new HashMap<>();
        // Exact per-firing demand per key family, for quota-bound keys, so sibling slots share one quota.
        HashMap<Object, PlanAmount> familyDemandPerFiring = new HashMap<>();
        // Candidate chosen per slot, paid once every slot has been searched.
        Candidate[] chosen = new Candidate[inputs.length];
        // Only ever decreases through min, and each slot searches with the current value as its
        // cap.
        BigInteger executions = requestedExecutions;

        // Search: every slot lowers the batch to what its candidate can pay.
        if (probe != null) {
            probe.blockedCell = "";
        }
        for (int slot = 0; slot < inputs.length; slot++) {
            IPatternDetails.IInput input = inputs[slot];
            // Nothing has been extracted during the search, so an invalid slot or a failed search
            // can return null without reinjecting anything.
            if (input == null || input.getMultiplier() <= 0L) {
                return null;
            }
            Candidate choice = primaryCandidate(input, inventory, level, demandPerFiring,
                    exactDemandPerFiring, familyDemandPerFiring, executions, reservation,
                    details, requestedExecutions, probe, widePayment, slot,
                    minCellScope);
            if (choice == null || choice.executions().signum() <= 0) {
                if (probe != null) {
                    probe.noCandidate++;
                    probe.noteNoCandidate(slot, input, inventory, level, details, reservation);
                }
                return null;
            }
            executions = executions.min(choice.executions());
            // Because executions was just lowered to the minimum, this condition holds exactly
            // when this slot's limit equals the batch size. A later slot with the same limit
            // overwrites the binding, and unbounded sources are never reported as binding.
            if (choice.executions().compareTo(executions) <= 0 && !choice.unboundedSource() && probe != null) {
                probe.lastBindKey = choice.key();
                probe.lastBindStored = choice.stored();
                probe.lastBindDemand = choice.demandPerExecution();
            }
            chosen[slot] = choice;
            // Each slot's claim on a key accumulates here, so later slots choosing the same key
            // are divided by the combined demand.
            demandPerFiring.merge(choice.key(), choice.unitsPerExecution(), ParallelBatchExtraction::addOrMax);
            exactDemandPerFiring.merge(choice.key(), choice.exactUnitsPerFiring(), BigInteger::add);
            // Family demand is accumulated only for keys that have a quota, grouped by primary
            // key, so sibling keys in one family share the quota.
            if (reservation != null
                    && reservation.quotaExact(choice.key(), details, input) != null) {
                familyDemandPerFiring.merge(choice.key().getPrimaryKey(),
                        PlanAmount.of(choice.exactUnitsPerFiring()), PlanAmount::add);
            }
        }

        // Pays every slot at the final batch size. Earlier slots were searched against a larger
        // cap, but exactNeed always uses the final executions.
        KeyCounter[] holder = new KeyCounter[inputs.length];
        // Lazily allocated: only slots paid beyond the long holder record exact units.
        BigInteger[] exactPaidUnits = null;
        WideKeyCounter[] mintedUnits = null; // units minted from unbounded supply, per slot
        for (int paySlot = 0; paySlot < inputs.length; paySlot++) {
            Candidate choice = chosen[paySlot];
            // Example: 3 units per firing at 1000 firings gives an exact need of 3000.
            BigInteger exactNeed = choice.exactUnitsPerFiring().multiply(executions);
            holder[paySlot] = new KeyCounter();
            long items = saturate(exactNeed);
            // A need that does not fit the long holder can only be paid on the wide lane.
            boolean beyondHolder = items <= 0L || exactNeed.compareTo(BigInteger.valueOf(items)) != 0;
            // Unbounded supply is recorded as minted rather than extracted. Only the long lane
            // rejects it when it does not fit the holder.
            if (choice.unboundedSource()) {
                if (beyondHolder && !widePayment) {
                    if (probe != null) {
                        probe.takenMismatch++;
                    }
                    // Hands back only the slots already paid; the current slot's holder is still
                    // empty.
                    reinjectTaken(inventory, holder, exactPaidUnits, mintedUnits);
                    return null;
                }
                // Unbounded supply is minted rather than extracted.
                if (mintedUnits == null) {
                    mintedUnits = new WideKeyCounter[inputs.length];
                }
                mintedUnits[paySlot] = new WideKeyCounter();
                // Recording minted units lets reinjectTaken subtract them, so minted units never
                // go back into the pool.
                mintedUnits[paySlot].add(choice.key(), exactNeed);
                if (beyondHolder) {
                    if (exactPaidUnits == null) {
                        exactPaidUnits = new BigInteger[inputs.length];
                    }
                    exactPaidUnits[paySlot] = exactNeed;
                    // The holder row keeps the saturated amount, while exactPaidUnits carries the
                    // true amount for toExactPaidHolder and any rollback.
                    holder[paySlot].add(choice.key(), saturate(exactNeed));
                } else {
                    holder[paySlot].add(choice.key(), items);
                }
            } else if (beyondHolder && !widePayment) {
                if (probe != null) {
                    probe.takenMismatch++;
                }
                reinjectTaken(inventory, holder, exactPaidUnits, mintedUnits);
                return null;
            } else if (beyondHolder) {
                // Exact payment of a need beyond the long holder.
                BigInteger paid = payInChunks(inventory, holder[paySlot], choice.key(), exactNeed, probe);
                if (exactPaidUnits == null) {
                    exactPaidUnits = new BigInteger[inputs.length];
                }
                exactPaidUnits[paySlot] = paid;
                // exactPaidUnits is set before this check, so a partial payment is returned in its
                // exact amount, together with every earlier slot.
                if (paid.compareTo(exactNeed) != 0) {
                    if (probe != null) {
                        probe.takenMismatch++;
                    }
                    reinjectTaken(inventory, holder, exactPaidUnits, mintedUnits);
                    return null;
                }
            } else {
                long taken = inventory.extract(choice.key(), items, Actionable.MODULATE);
                // The holder records what was actually taken, even when it falls short, so
                // reinjectTaken returns exactly that.
                holder[paySlot].add(choice.key(), taken);
                if (taken != items) {
                    if (probe != null) {
                        probe.takenMismatch++;
                    }
                    reinjectTaken(inventory, holder, exactPaidUnits, mintedUnits);
                    return null;
                }
            }
            // Container remainders scale with the slot multiplier, not the template amount: a
            // multiplier of 2 over 10 firings books 20 remaining items. In prepare this counter is
            // the local remainders counter.
            AEKey remaining = inputs[paySlot].getRemainingKey(choice.key());
            if (remaining != null) {
                expectedContainerItems.add(remaining, saturate(
                        BigInteger.valueOf(inputs[paySlot].getMultiplier()).multiply(executions)));
            }
        }
        // exactPaid is built only when some slot was paid beyond the holder, and toExactPaidHolder
        // keeps only the slots above 63 bits.
        return new Batch(holder, saturate(executions), exactPaidUnits == null
                ? null : toExactPaidHolder(holder, exactPaidUnits), mintedUnits, executions);
    }

    /**
     * Wide inventories pay the exact amount at once; other inventories are drained in long-sized chunks.
     */
    private static BigInteger payInChunks(ListCraftingInventory inventory, KeyCounter slotHolder, AEKey key,
            BigInteger exactNeed, @Nullable Probe probe) {
        if (inventory instanceof WideCraftingInventory wide) {
            // A wide inventory extracts the exact need at once, using the pool's own key instance.
            BigInteger paid = wide.extractExact(resolvePoolKey(inventory, key), exactNeed, Actionable.MODULATE);
            slotHolder.set(key, saturate(paid));
            if (probe != null && paid.signum() > 0) {
                probe.paidChunks++;
                probe.paidExactUnits = probe.paidExactUnits.add(paid);
            }
            return paid;
        }
        BigInteger left = exactNeed;
        BigInteger paid = BigInteger.ZERO;
        while (left.signum() > 0) {
            // Each cut is at most the long ceiling. A need of the ceiling plus 5 takes one full
            // cut, then a cut of 5.
            long cut = left.min(WideCeilings.LONG_ACCOUNT).longValue();
            long taken = inventory.extract(key, cut, Actionable.MODULATE);
            if (taken <= 0L) {
                break; // the caller's mismatch branch reinjects
            }
            BigInteger takenExact = BigInteger.valueOf(taken);
            paid = paid.add(takenExact);
            left = left.subtract(takenExact);
            if (probe != null) {
                probe.paidChunks++;
                probe.paidExactUnits = probe.paidExactUnits.add(takenExact);
            }
        }
        // The holder row saturates at the long ceiling; the exact amount is returned.
        slotHolder.set(key, paid.min(WideCeilings.LONG_ACCOUNT).longValue());
        return paid;
    }

    @Nullable
    private static WideKeyCounter[] toExactPaidHolder(KeyCounter[] holder, BigInteger[] exactPaidUnits) {
        WideKeyCounter[] wide = null;
        for (int slot = 0; slot < exactPaidUnits.length; slot++) {
            BigInteger exact = exactPaidUnits[slot];
            if (exact == null || exact.bitLength() <= 63 || holder[slot] == null) {
                continue;
            }
            for (Object2LongMap.Entry<AEKey> entry : holder[slot]) {
                if (entry.getKey() == null) {
                    continue;
                }
                if (wide == null) {
                    wide = new WideKeyCounter[holder.length];
                }
                WideKeyCounter slotCounter = wide[slot] == null ? new WideKeyCounter() : wide[slot];
                slotCounter.setExact(entry.getKey(), exact);
                wide[slot] = slotCounter;
            }
        }
        return wide;
    }

    /**
     * Returns taken inputs to the inventory; units minted from unbounded supply are not returned.
     */
    private static void reinjectTaken(ListCraftingInventory inventory, KeyCounter[] holder,
            @Nullable BigInteger[] exactPaidUnits, @Nullable WideKeyCounter[] mintedUnits) {
        // Minted units are subtracted per key.
        for (int slot = 0; slot < holder.length; slot++) {
            KeyCounter held = holder[slot];
            if (held == null) {
                continue;
            }
            WideKeyCounter minted = mintedUnits != null && slot < mintedUnits.length
                    ? mintedUnits[slot] : null;
            BigInteger exact = exactPaidUnits != null && slot < exactPaidUnits.length
                    ? exactPaidUnits[slot] : null;
            for (Object2LongMap.Entry<AEKey> entry : held) {
                AEKey key = entry.getKey();
                if (key == null) {
                    continue;
                }
                // Return the exact paid amount when one was recorded, otherwise the holder's long amount.
                BigInteger owed = exact != null && exact.signum() > 0L ? exact
                        : BigInteger.valueOf(entry.getLongValue());
                if (minted != null) {
                    owed = owed.subtract(minted.getExact(key));
                }
                if (owed.signum() > 0L) {
                    restore(inventory, key, owed);
                }
            }
        }
    }

    /** Inserts an exact amount back, in long-sized chunks when the inventory is not wide. */
    private static void restore(ListCraftingInventory inventory, AEKey key, BigInteger amount) {
        if (inventory instanceof WideCraftingInventory wide) {
            wide.insertExact(key, amount, Actionable.MODULATE);
            return;
        }
        for (BigInteger left = amount; left.signum() > 0L;) {
            long chunk = left.min(WideCeilings.LONG_ACCOUNT).longValue();
            inventory.insert(key, chunk, Actionable.MODULATE);
            left = left.subtract(BigInteger.valueOf(chunk));
        }
    }

    /** Returns a prepared-but-never-pushed batch's holder inputs to the pool. */
    static void reinjectInputs(ListCraftingInventory inventory, @Nullable Batch batch) {
        if (inventory == null || batch == null || batch.holder() == null) {
            return;
        }
        KeyCounter[] holder = batch.holder();
        WideKeyCounter[] exactPaid = batch.exactPaid();
        BigInteger[] exactUnits = null;
        if (exactPaid != null) {
            exactUnits = new BigInteger[holder.length];
            for (int slot = 0; slot < exactPaid.length && slot < exactUnits.length; slot++) {
                WideKeyCounter counter = exactPaid[slot];
                if (counter != null && !counter.isEmpty()) {
                    exactUnits[slot] = counter.total().exactValue();
                }
            }
        }
        reinjectTaken(inventory, holder, exactUnits, batch.mintedUnits());
    }

    // Fallback: a single firing, paid template by template.
    @Nullable
    private static Batch prepareSingleFiring(IPatternDetails details, ListCraftingInventory inventory,
            @Nullable Level level, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation) {
        // Pays one firing template by template. remainingUnits counts templates still owed (the
        // slot multiplier), and templates are tried in listing order until the slot is filled.
        // Example: multiplier 3, where template A yields 1 template and template B supplies the
        // other 2. The family quota spent is charged across slots, so siblings share it.
        IPatternDetails.IInput[] inputs = details.getInputs();
        KeyCounter[] holder = new KeyCounter[inputs.length];
        // Units minted from unbounded supply, per slot.
        WideKeyCounter[] mintedUnits = null;
        // Family quota spent so far, charged across slots.
        HashMap<Object, PlanAmount> familySpent = new HashMap<>();
        for (int slot = 0; slot < inputs.length; slot++) {
            IPatternDetails.IInput input = inputs[slot];
            if (input == null || input.getMultiplier() <= 0L) {
                // Rolls back the slots already paid before giving up.
                reinjectTaken(inventory, holder, null, mintedUnits);
                return null;
            }

            holder[slot] = new KeyCounter();
            List<InputTemplate> templates = usableTemplates(inventory, input, level, reservation);
            // True when the slot lists more than one distinct key, so the reservation treats it as
            // substitutable.
            boolean fallbackOnSite = countDistinctKeys(templates) > 1;
            long remainingUnits = input.getMultiplier();
            for (InputTemplate template : templates) {
                if (remainingUnits <= 0L) {
                    break;
                }
                if (reservation != null && reservation.isUnboundedSupply(template.key())) {
                    // Unbounded supply: mint the whole remainder, or try the next template when it does not fit a long.
                    BigInteger exactMinted = exactUnits(remainingUnits, template.amount());
                    // A minted amount that does not fit a long is skipped, and the next template
                    // is tried instead.
                    if (exactMinted.bitLength() > 63) {
                        continue;
                    }
                    holder[slot].add(template.key(), exactMinted.longValue());
                    if (mintedUnits == null) {
                        mintedUnits = new WideKeyCounter[inputs.length];
                    }
                    if (mintedUnits[slot] == null) {
                        mintedUnits[slot] = new WideKeyCounter();
                    }
                    mintedUnits[slot].add(template.key(), exactMinted);
                    AEKey mintedRemaining = input.getRemainingKey(template.key());
                    if (mintedRemaining != null) {
                        // Remainders here are counted per template, so minting 3 templates books 3
                        // remaining items.
                        expectedContainerItems.add(mintedRemaining, remainingUnits);
                    }
                    remainingUnits = 0L;
                    break;
                }
                long allowed = remainingUnits;
                // The reservation's usable amount is in items; dividing by the template amount
                // converts it to templates. A usable amount of 7 with a template amount of 2
                // allows 3 templates.
                if (reservation != null && template.key() != null && template.amount() > 0L) {
                    long stored = inventory.extract(template.key(), Long.MAX_VALUE, Actionable.SIMULATE);
                    // Bounded by the reservation and the family quota.
                    allowed = Math.min(allowed, reservation.usableFor(
                            template.key(), stored, details, 1L, input, fallbackOnSite) / template.amount());
                    allowed = Math.min(allowed, templatesInsideFamilyQuota(
                            reservation, details, input, template, familySpent));
                }
                if (allowed <= 0L) {
                    continue;
                }
                // Keeps extracted × template.amount() from overflowing when it is added to the
                // holder.
                if (template.amount() > 0L && allowed > Long.MAX_VALUE / template.amount()) {
                    allowed = Long.MAX_VALUE / template.amount();
                }
                if (allowed <= 0L) {
                    continue;
                }
                // The returned count is treated as whole templates extracted; the holder receives
                // that count times the template amount.
                long extracted = CraftingCpuHelper.extractTemplates(inventory, template, allowed);
                if (extracted <= 0L) {
                    continue;
                }

                holder[slot].add(template.key(), extracted * template.amount());
                // Only quota-bound keys charge the family, so later templates and slots see the
                // reduced quota.
                if (reservation != null && reservation.quotaExact(template.key(), details, input) != null) {
                    familySpent.merge(template.key().getPrimaryKey(),
                            PlanAmount.of(extracted).multiply(PlanAmount.of(template.amount())),
                            PlanAmount::add);
                }
                AEKey remaining = input.getRemainingKey(template.key());
                if (remaining != null) {
                    expectedContainerItems.add(remaining, extracted);
                }
                remainingUnits -= extracted;
            }

            // A slot still short after every template voids the whole firing; every slot taken so
            // far is returned.
            if (remainingUnits > 0L) {
                reinjectTaken(inventory, holder, null, mintedUnits);
                return null;
            }
        }
        // A single firing is always within long range, so no exact-paid counters are needed.
        return new Batch(holder, 1L, null, mintedUnits);
    }

    /**
     * executions is the number of firings this slot allows, and stored is the stored amount after
     * any reservation clamp. demandPerExecution is the key's combined long demand across slots
     * searched so far, and unboundedSource marks minted supply that never binds the batch.
     */
    private record Candidate(AEKey key, long unitsPerExecution, BigInteger executions, long stored,
            long demandPerExecution, BigInteger exactUnitsPerFiring, boolean unboundedSource) {
    }

    /**
     * Pays one firing on the wide lane to measure the per-firing holder prototype. Returns null when a slot
     * cannot be served.
     */
    @Nullable
    static Batch prepareUnitPrototype(IPatternDetails details, ListCraftingInventory inventory,
            Level level, KeyCounter expectedContainerItems,
            @Nullable ParallelPlanReservation reservation, @Nullable Probe probe) {
        if (details.getInputs() == null || details.getInputs().length == 0) {
            return null;
        }
        if (probe != null) {
            probe.resetBinding();
        }
        // widePayment true skips the long stored/demand check, and cellPayableFirings bounds the
        // single firing instead. A need beyond the long holder is still paid, by exact extraction.
        return prepareUniform(details, inventory, level, 1L, expectedContainerItems,
                reservation, probe, true, Probe.MinCellScope.PROTOTYPE);
    }

    /**
     * Books the outputs and container remainders of {@code declaredExecutions} firings into long counters,
     * saturating at the long ceiling.
     */
    static void addDeclaredReserves(IPatternDetails details, @Nullable KeyCounter[] unitPrototype, long declaredExecutions, KeyCounter expectedOutputs, KeyCounter expectedContainerItems) {
        if (declaredExecutions <= 0L) {
            return;
        }
        for (GenericStack output : details.getOutputs()) {
            if (output == null || output.what() == null || output.amount() <= 0L) {
                continue;
            }
            expectedOutputs.add(output.what(), multiplyOrMax(output.amount(), declaredExecutions));
        }
        IPatternDetails.IInput[] inputs = details.getInputs();
        // Remainders need the prototype to know which key each slot actually paid with; without
        // it, only outputs are booked.
        if (unitPrototype == null || inputs == null) {
            return;
        }
        for (int slot = 0; slot < unitPrototype.length; slot++) {
            KeyCounter held = unitPrototype[slot];
            if (held == null || slot >= inputs.length || inputs[slot] == null) {
                continue;
            }
            for (Object2LongMap.Entry<AEKey> entry : held) {
                if (entry.getKey() == null || entry.getLongValue() <= 0L) {
                    continue;
                }
                // Books one remainder count of multiplier × declaredExecutions for each held key,
                // saturated by multiplyOrMax.
                AEKey remaining = inputs[slot].getRemainingKey(entry.getKey());
                if (remaining != null) {
                    expectedContainerItems.add(remaining, multiplyOrMax(inputs[slot].getMultiplier(), declaredExecutions));
                }
            }
        }
    }

    /**
     * Exact variant: books the outputs and container remainders of {@code executions} firings into wide counters.
     */
    static void addDeclaredReserves(IPatternDetails details, @Nullable KeyCounter[] unitPrototype,
            BigInteger executions, WideKeyCounter outputs, WideKeyCounter containers) {
        for (GenericStack output : details.getOutputs()) {
            if (output == null || output.what() == null || output.amount() <= 0L) {
                continue;
            }
            // Exact product with no saturation, so 10^20 firings of an output of amount 3 book
            // 3×10^20.
            outputs.add(output.what(), executions.multiply(BigInteger.valueOf(output.amount())));
        }
        IPatternDetails.IInput[] inputs = details.getInputs();
        if (unitPrototype == null || inputs == null) {
            return;
        }
        for (int slot = 0; slot < unitPrototype.length && slot < inputs.length; slot++) {
            KeyCounter held = unitPrototype[slot];
            if (held == null || inputs[slot] == null) {
                continue;
            }
            for (Object2LongMap.Entry<AEKey> entry : held) {
                if (entry.getKey() == null || entry.getLongValue() <= 0L) {
                    continue;
                }
                AEKey remaining = inputs[slot].getRemainingKey(entry.getKey());
                if (remaining != null) {
                    containers.add(remaining, executions.multiply(BigInteger.valueOf(inputs[slot].getMultiplier())));
                }
            }
        }
    }

    /**
     * Pays {@code payableFirings} of a declared obligation on the wide lane, through the same candidate search
     * and payment as a fresh batch, against the current pool.
     */
    @Nullable
    static Batch payDeclaredObligation(IPatternDetails details, ListCraftingInventory inventory, Level level,
            long payableFirings, ParallelPlanReservation reservation, @Nullable Probe probe) {
        return payDeclaredObligation(details, inventory, level, BigInteger.valueOf(payableFirings), reservation, probe);
    }

    static Batch payDeclaredObligation(IPatternDetails details, ListCraftingInventory inventory, Level level,
            BigInteger payableFirings, ParallelPlanReservation reservation, @Nullable Probe probe) {
        if (payableFirings.signum() <= 0) {
            return null;
        }
        if (details.getInputs() == null || details.getInputs().length == 0) {
            return null;
        }
        if (probe != null) {
            probe.resetBinding();
        }
        // Remainders go to a fresh counter that is discarded. Only the paid holder and the exact
        // counts reach the caller, through the Batch.
        return prepareUniform(details, inventory, level, payableFirings, new KeyCounter(), reservation,
                probe, true, Probe.MinCellScope.OBLIGATION);
    }

    /**
     * Pulls missing obligation inputs from outside the crafting inventory; supplied by the host.
     */
    interface ObligationRefill {
        /** Pulls up to {@code wanted} of {@code what}; returns the units actually pulled. */
        long pull(@Nullable AEKey what, long wanted);

        /** Non-mutating: how many of {@code wanted} of {@code what} a pull would yield now. */
        default long probe(@Nullable AEKey what, long wanted) {
            // The default reports nothing available, so network readouts show 0 unless the host
            // overrides it.
            return 0L;
        }

        /** Keys of the same family as {@code sample}, for the network readout. */
        default List<AEKey> sameFamilyKeys(@Nullable AEKey sample) {
            // An empty default list leaves the family section of the readout empty and prints the
            // family size as 0.
            return List.of();
        }

        /** Notes a key of unbounded supply. */
        default void noteUnboundedSupply(@Nullable AEKey what) {
        }

        /** Whether the refill may keep pulling this round. */
        default boolean hasTimeBudget() {
            // The default never stops a refill early; a host override can end the pull loop after
            // any non-empty pull.
            return true;
        }
    }

    /**
     * One refill round: for each slot, pulls the shortfall between what {@code payableFirings} need and what is
     * stored, bounded by the quota and the seed reserve.
     *
     * @return {@link ObligationRefill#pull} units delivered this round.
     */
    static long refillObligationBatch(IPatternDetails details, ListCraftingInventory inventory, @Nullable Level level,
            long payableFirings, ParallelPlanReservation reservation, @Nullable ObligationRefill refill) {
        return refillObligationBatch(details, inventory, level, payableFirings, reservation, refill, null);
    }

    static long refillObligationBatch(IPatternDetails details, ListCraftingInventory inventory, @Nullable Level level,
            long payableFirings, ParallelPlanReservation reservation, @Nullable ObligationRefill refill,
            @Nullable Probe probe) {
        // A non-positive long maps to zero, which the main overload answers with 0 without
        // pulling.
        return refillObligationBatch(details, inventory, level,
                payableFirings <= 0L ? BigInteger.ZERO : BigInteger.valueOf(payableFirings),
                reservation, refill, probe);
    }

    /**
     * Walks each slot's declared candidates in order. The first accepted candidate whose
     * whole-pattern need is already covered on site ends the slot. Otherwise the shortfall is
     * pulled, bounded by the family quota left and the seed reserve. Example: 2 units per firing
     * used by two slots gives a whole ask of 4. At 10 firings the need is 40; with 25 on site the
     * shortfall is 15. A quota of 30 with 20 already stored in the family leaves room for 10.
     */
    static long refillObligationBatch(IPatternDetails details, ListCraftingInventory inventory, @Nullable Level level,
            BigInteger payableFirings, ParallelPlanReservation reservation, @Nullable ObligationRefill refill,
            @Nullable Probe probe) {
        if (refill == null || payableFirings == null || payableFirings.signum() <= 0L) {
            return 0L;
        }
        if (details.getInputs() == null || details.getInputs().length == 0) {
            return 0L;
        }
        if (probe != null) {
            probe.noteRefillComputedPattern(details);
        }
        long pulled = 0L;
        IPatternDetails.IInput[] inputs = details.getInputs();
        for (int slotIndex = 0; slotIndex < inputs.length; slotIndex++) {
            IPatternDetails.IInput input = inputs[slotIndex];
            if (input == null || input.getMultiplier() <= 0L || input.getPossibleInputs() == null) {
                // A slot with no usable declaration is recorded as blocked and skipped.
                noteRefillBlockedCell(probe, details, slotIndex, null, "候选空表", 0L, BigInteger.ZERO);
                continue;
            }
            for (GenericStack candidate : input.getPossibleInputs()) {
                if (candidate == null || candidate.what() == null || candidate.amount() <= 0L) {
                    continue;
                }
                AEKey key = candidate.what();
                if (!input.isValid(key, level)) {
                    continue;
                }
                // Unbounded supply needs no refill.
                if (reservation.isUnboundedSupply(key)) {
                    noteRefillBlockedCell(probe, details, slotIndex, key, "unbounded", 0L, BigInteger.ZERO);
                    // Unbounded supply ends the slot, since that candidate never needs a refill.
                    break;
                }
                BigInteger perFiringUnits = exactUnits(input.getMultiplier(), candidate.amount());
                // Whole-pattern ask, so a key used by several slots is counted once for all of them.
                BigInteger wholeAsk = wholePatternAskPerFiring(details, key, false, level);
                // Uses the larger of the whole-pattern ask and this slot's own units, so a slot
                // the whole-pattern count left out still asks for its own share.
                BigInteger exactNeed = wholeAsk.max(perFiringUnits).multiply(payableFirings);
                BigInteger exactOnSite = exactStored(inventory, key);
                PlanAmount leftInQuota = reservation.quotaExact(key, details, input);
                // exactNeed divided by wholeAsk equals payableFirings, so in practice the family
                // quota bound decides. A quota of 5 against a family ask of 6 gives 0, and the
                // cell is recorded as "cellFirings<1".
                BigInteger cellFirings = cellPayableFirings(exactNeed, wholeAsk,
                        leftInQuota == null ? null : leftInQuota.exactValue(),
                        wholePatternAskPerFiring(details, key, true, level));
                if (cellFirings != null && cellFirings.signum() < 1L) {
                    noteRefillBlockedCell(probe, details, slotIndex, key, "cellFirings<1", 0L, BigInteger.ZERO);
                    continue;
                }
                // Already covered on site, so this slot needs no pull and its remaining candidates
                // are not tried.
                if (exactNeed.signum() <= 0L || exactOnSite.compareTo(exactNeed) >= 0L) {
                    break;
                }
                BigInteger exactShort = exactNeed.subtract(exactOnSite);
                BigInteger room = exactShort;
                if (leftInQuota != null) {
                    // Quota left minus what the family already holds can be zero or negative; that
                    // leaves no room, and the cell is recorded as quota-clamped.
                    room = room.min(leftInQuota.exactValue().subtract(exactFamilyStored(inventory, key)));
                }
                // The seed reserve may hold back part of what would land.
                BigInteger spendableBeforeLanding = reservation.spendableAfterRingSeedReserve(
                        key, exactOnSite, details);
                boolean clampedBySeedReserve = false;
                if (spendableBeforeLanding != null) {
                    // The room allowed by the seed reserve is how much the spendable amount grows
                    // if the room lands. Example: spendable 10 now and 18 after 15 more land
                    // allows only 8.
                    BigInteger roomBySeedReserve = reservation.spendableAfterRingSeedReserve(
                            key, exactOnSite.add(room.max(BigInteger.ZERO)), details)
                            .subtract(spendableBeforeLanding)
                            .max(BigInteger.ZERO);
                    clampedBySeedReserve = roomBySeedReserve.compareTo(room) < 0;
                    room = room.min(roomBySeedReserve);
                }
                if (room.signum() <= 0L) {
                    noteRefillBlockedCell(probe, details, slotIndex, key,
                            clampedBySeedReserve ? "留底夹" : "配额夹", 0L, BigInteger.ZERO);
                    continue;
                }
                long gotSoFar = 0L;
                BigInteger landedSoFar = BigInteger.ZERO;
                boolean ranDry = false;
                long lastWant = 0L;
                while (room.signum() > 0L) {
                    // Each pull asks for at most one long-sized chunk of the remaining room.
                    long want = room.min(WideCeilings.LONG_ACCOUNT).longValue();
                    lastWant = want;
                    long got = refill.pull(key, want);
                    if (got > 0L) {
                        BigInteger storedBeforeInsert = exactStored(inventory, key);
                        inventory.insert(key, got, Actionable.MODULATE);
                        // Count what actually landed in the inventory.
                        landedSoFar = landedSoFar.add(exactStored(inventory, key).subtract(storedBeforeInsert));
                        pulled = addOrMax(pulled, got);
                        noteRefillChunk(probe, key, got);
                        gotSoFar = addOrMax(gotSoFar, got);
                        room = room.subtract(BigInteger.valueOf(got));
                    }
                    // A short pull means the network has no more right now; the cell is recorded
                    // with its progress, and the loop stops.
                    if (got < want) {
                        // The network ran short.
                        ranDry = true;
                        noteRefillBlockedCell(probe, details, slotIndex, key, "ranDry", gotSoFar, landedSoFar);
                        break;
                    }
                    // Stop when the refill has no time left this round.
                    if (room.signum() > 0L && !refill.hasTimeBudget()) {
                        break;
                    }
                }
                // Only a candidate that received nothing gets a network readout. The "ranDry" cell
                // noted just before has got 0, so the readout attaches to it.
                if (gotSoFar == 0L) {
                    // Nothing arrived: record what the network would yield for this key and its family.
                    long sameKeySim = refill.probe(key, lastWant);
                    noteRefillNetworkReadout(probe, details, slotIndex, key, refill, lastWant, sameKeySim);
                }
                // Room filled, so this slot is done and the next candidate is not needed.
                if (room.signum() <= 0L) {
                    break;
                }
                // When the shortfall itself exceeded the long ceiling and the network ran dry, the
                // slot stops here instead of moving to a substitute.
                if (ranDry && exactShort.compareTo(WideCeilings.LONG_ACCOUNT) > 0) {
                    break;
                }
                // Otherwise try the next candidate.
            }
        }
        // pulled saturates through addOrMax, so a round can report at most Long.MAX_VALUE.
        return pulled;
    }

    /**
     * Firings payable under the per-key stock bound and the family quota bound; {@code null} when neither
     * bound applies.
     */
    @Nullable
    static BigInteger cellPayableFirings(@Nullable BigInteger exactAvailable,
            @Nullable BigInteger exactKeyAsk, @Nullable BigInteger quotaLeft,
            @Nullable BigInteger exactFamilyAsk) {
        // Each bound applies only with a positive ask, and the smaller one wins. Example: 100
        // available over an ask of 30 gives 3, a quota of 50 over a family ask of 20 gives 2, so
        // the result is 2. With neither bound the result is null, meaning unlimited.
        BigInteger limit = null;
        if (exactAvailable != null && exactKeyAsk != null && exactKeyAsk.signum() > 0L) {
            limit = exactAvailable.divide(exactKeyAsk);
        }
        if (quotaLeft != null && exactFamilyAsk != null && exactFamilyAsk.signum() > 0L) {
            BigInteger byQuota = quotaLeft.divide(exactFamilyAsk);
            limit = limit == null ? byQuota : limit.min(byQuota);
        }
        return limit;
    }

    /** Per-firing units the whole pattern asks of one key, or of its whole family; self-repaying slots are skipped. */
    static BigInteger wholePatternAskPerFiring(@Nullable IPatternDetails details,
            @Nullable AEKey key, boolean wholeFamily, @Nullable Level level) {
        // Adds at most one matching candidate per slot. A key used by two slots with 2 units each
        // gives 4. With wholeFamily, any key with the same primary key matches.
        IPatternDetails.IInput[] slots = details == null ? null : details.getInputs();
        if (slots == null || key == null) {
            return BigInteger.ZERO;
        }
        Object family = key.getPrimaryKey();
        BigInteger total = BigInteger.ZERO;
        for (IPatternDetails.IInput slot : slots) {
            GenericStack[] candidates = slot == null ? null : slot.getPossibleInputs();
            if (candidates == null) {
                continue;
            }
            for (GenericStack candidate : candidates) {
                if (candidate == null || candidate.what() == null) {
                    continue;
                }
                AEKey what = candidate.what();
                boolean matches = wholeFamily ? family.equals(what.getPrimaryKey()) : key.equals(what);
                // Slots that SlotAccount.selfRepaying reports for this key, and candidates the
                // slot rejects, add nothing to the ask.
                if (matches && !SlotAccount.selfRepaying(slot, what) && slot.isValid(what, level)) {
                    total = total.add(exactUnits(slot.getMultiplier(), candidate.amount()));
                    break; // count at most one candidate per slot
                }
            }
        }
        return total;
    }

    /**
     * Pulls that delivered nothing leave the chunk and unit counters unchanged.
     */
    private static void noteRefillChunk(@Nullable Probe probe, AEKey key, long units) {
        if (probe == null || units <= 0L) {
            return;
        }
        probe.refillChunks++;
        probe.refillExactUnits = probe.refillExactUnits.add(BigInteger.valueOf(units));
        probe.refillUnitsPerKey.merge(key, BigInteger.valueOf(units), BigInteger::add);
    }

    private static void noteRefillBlockedCell(@Nullable Probe probe, @Nullable IPatternDetails details, int slotIndex,
            @Nullable AEKey key, String why, long got, BigInteger landed) {
        if (probe == null) {
            return;
        }
        probe.noteRefillBlockedCell(details, slotIndex, key, why, got, landed);
    }

    /**
     * Attaches the network readout to the slot's stuck cell: the simulated same-key yield and the yields of
     * the key's family members.
     */
    private static void noteRefillNetworkReadout(@Nullable Probe probe, @Nullable IPatternDetails details, int slotIndex,
            AEKey key, ObligationRefill refill, long want, long sameKeySim) {
        if (probe == null || key == null || want <= 0L) {
            return;
        }
        probe.noteRefillNetworkReadout(details, slotIndex, key,
                () -> describeRefillNetworkReadout(refill, key, want, sameKeySim));
    }

    /** The readout line, built only when a stuck cell takes it. */
    private static String describeRefillNetworkReadout(ObligationRefill refill, AEKey key, long want,
            long sameKeySim) {
        // Lists at most four family members, each probed at the same ask. The family size gets a
        // "+" once the family has four or more keys.
        List<AEKey> family = refill.sameFamilyKeys(key);
        StringBuilder described = new StringBuilder();
        int shown = 0;
        for (AEKey member : family) {
            if (member == null) {
                continue;
            }
            if (shown >= NETWORK_FAMILY_READOUT_LIMIT) {
                break;
            }
            if (shown > 0) {
                described.append('/');
            }
            // The key itself reuses the probe already taken; other members are probed at the same ask.
            described.append(member).append('=')
                    .append(member.equals(key) ? sameKeySim : refill.probe(member, want));
            shown++;
        }
        return " 网络sim=" + sameKeySim + " 同族键数=" + family.size() + (family.size() >= NETWORK_FAMILY_READOUT_LIMIT ? "+" : "")
                + " 同族[" + described + "]下界";
    }

    /** Exact stored total of every key in the key's family. */
    private static BigInteger exactFamilyStored(ListCraftingInventory inventory, AEKey key) {
        // Scans every stored entry and sums the exact amounts whose primary key matches, so
        // sibling variants of one item count together.
        Object family = key.getPrimaryKey();
        BigInteger total = BigInteger.ZERO;
        for (Object2LongMap.Entry<AEKey> entry : inventory.list) {
            AEKey stored = entry.getKey();
            if (stored != null && family.equals(stored.getPrimaryKey())) {
                total = total.add(WideCraftingInventory.amount(inventory, stored));
            }
        }
        return total;
    }

    /** Firings for one obligation batch: the remaining count saturated to a long, 0 when none remain. */
    static long obligationBatchFirings(IPatternDetails details, BigInteger remaining) {
        // A remaining count above the long ceiling yields only the ceiling, so a large obligation
        // is paid over several batches.
        if (remaining == null || remaining.signum() <= 0) {
            return 0L;
        }
        return saturate(remaining);
    }

    /** Firings the current pool can pay for every slot, capped at {@code cap}. */
    static BigInteger declaredPayableCeiling(IPatternDetails details, ListCraftingInventory inventory,
            @Nullable Level level, @Nullable ParallelPlanReservation reservation, BigInteger cap) {
        return declaredPayableCeiling(details, inventory, level, reservation, cap, null);
    }

    /**
     * Firings the current pool can pay for every slot, capped at {@code cap}, after subtracting
     * {@code poolClaims}. A slot with an unbounded source does not limit the result; a slot that no candidate can
     * pay gives zero.
     */
    static BigInteger declaredPayableCeiling(IPatternDetails details, ListCraftingInventory inventory,
            @Nullable Level level, @Nullable ParallelPlanReservation reservation, BigInteger cap,
            @Nullable WideKeyCounter poolClaims) {
        // Each slot may sum firings across its distinct candidate keys, because substitutes can
        // share the load: 30 stored at 3 units gives 10, and 8 stored at 4 units gives 2, for 12.
        // The result is the minimum over slots, and an unbounded slot is skipped.
        IPatternDetails.IInput[] inputs = details.getInputs();
        if (inputs == null || inputs.length == 0 || cap.signum() <= 0L) {
            return BigInteger.ZERO;
        }
        // The reservation takes a long batch limit, so a cap at or above the long ceiling becomes
        // Long.MAX_VALUE.
        long longCap = cap.compareTo(WideCeilings.LONG_ACCOUNT) >= 0 ? Long.MAX_VALUE : cap.longValue();
        BigInteger limit = cap;
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0L) {
                return BigInteger.ZERO;
            }
            List<InputTemplate> templates = usableTemplates(inventory, input, level, reservation);
            HashSet<AEKey> seen = new HashSet<>();
            BigInteger slotFirings = BigInteger.ZERO;
            boolean slotHasUnboundedSource = false;
            for (InputTemplate template : templates) {
                BigInteger exactUnits = exactUnits(input.getMultiplier(), template.amount());
                if (exactUnits.signum() <= 0L || !seen.add(template.key())) {
                    continue;
                }
                if (reservation != null && reservation.isUnboundedSupply(template.key())) {
                    slotHasUnboundedSource = true;
                    break;
                }
                BigInteger exactAvailable = exactStored(inventory, template.key());
                if (poolClaims != null) {
                    // Amounts already claimed against the pool are taken out first, with a floor
                    // of zero.
                    exactAvailable = exactAvailable.subtract(poolClaims.getExact(template.key())).max(BigInteger.ZERO);
                }
                if (reservation != null) {
                    // Net of the reservation, then bounded by the quota.
                    exactAvailable = reservation.usableForExact(template.key(), exactAvailable, details,
                            longCap, input, countDistinctKeys(templates) > 1);
                    PlanAmount quota = reservation.quotaExact(template.key(), details, input);
                    if (quota != null) {
                        exactAvailable = exactAvailable.min(quota.exactValue().max(BigInteger.ZERO));
                    }
                }
                if (exactAvailable.signum() > 0L) {
                    slotFirings = slotFirings.add(exactAvailable.divide(exactUnits));
                }
            }
            if (slotHasUnboundedSource) {
                continue;
            }
            if (slotFirings.signum() <= 0L) {
                return BigInteger.ZERO; // no candidate pays this slot
            }
            limit = limit.min(slotFirings);
        }
        return limit;
    }

    /** Largest firing count for which every per-firing output amount fits a long. */
    static BigInteger representableOutputCeiling(IPatternDetails details) {
        // An output of amount 4 limits the firings to Long.MAX_VALUE / 4. Outputs that are missing
        // or not positive impose no limit.
        BigInteger limit = WideCeilings.LONG_ACCOUNT;
        for (GenericStack output : details.getOutputs()) {
            if (output == null || output.what() == null || output.amount() <= 0L) {
                continue;
            }
            limit = limit.min(BigInteger.valueOf(Long.MAX_VALUE / output.amount()));
        }
        return limit;
    }

    /**
     * Largest firing count for which every per-firing input amount fits a long; the input-side twin of
     * {@link #representableOutputCeiling}.
     */
    static BigInteger representableInputCeiling(IPatternDetails details) {
        BigInteger limit = WideCeilings.LONG_ACCOUNT;
        for (IPatternDetails.IInput input : details.getInputs()) {
            // Multipliers of 1 or less cannot overflow a long at any firing count that fits a
            // long, so they are skipped.
            if (input == null || input.getMultiplier() <= 1L) {
                continue;
            }
            limit = limit.min(BigInteger.valueOf(Long.MAX_VALUE / input.getMultiplier()));
        }
        return limit;
    }

    @Nullable
    private static Candidate primaryCandidate(IPatternDetails.IInput input, ListCraftingInventory inventory,
            @Nullable Level level, Map<AEKey, Long> demandPerFiring, Map<AEKey, BigInteger> exactDemandPerFiring,
            Map<Object, PlanAmount> familyDemandPerFiring, BigInteger cap,
            @Nullable ParallelPlanReservation reservation,
            IPatternDetails details, BigInteger batchLimit, @Nullable Probe probe,
            boolean widePayment, int slotIndex, Probe.MinCellScope minCellScope) {
        // Returns the first listed template that can pay at least one firing; templates that pay
        // none are noted as failing cells, and the next is tried. The long lane limits by
        // stored/demand and executionsInsideFamilyQuota. The wide lane keeps the cap and applies
        // cellPayableFirings instead.
        long multiplier = input.getMultiplier();
        List<InputTemplate> templates = usableTemplates(inventory, input, level, reservation);
        boolean substitutable = reservation != null && countDistinctKeys(templates) > 1;
        for (InputTemplate template : templates) {
            BigInteger exactUnits = exactUnits(multiplier, template.amount());
            long unitsPerExecution = saturate(exactUnits);
            if (unitsPerExecution <= 0L) {
                continue;
            }
            // Unbounded supply returns the full cap immediately, so it never lowers the batch.
            if (reservation != null && reservation.isUnboundedSupply(template.key())) {
                // Unbounded supply never limits the batch.
                long onSite = inventory.extract(template.key(), Long.MAX_VALUE, Actionable.SIMULATE);
                return new Candidate(template.key(), unitsPerExecution, cap, onSite, unitsPerExecution,
                        exactUnits, true);
            }
            BigInteger exactAvailable = exactStored(inventory, template.key());
            long stored = inventory.extract(template.key(), Long.MAX_VALUE, Actionable.SIMULATE);
            long usableReadout = stored;
            if (reservation != null) {
                exactAvailable = reservation.usableForExact(template.key(), exactAvailable, details,
                        batchLimit, input, substitutable);
                usableReadout = saturate(exactAvailable);
                // Counted only when the reservation frees less than is stored.
                if (usableReadout < stored && probe != null) {
                    probe.resClamp++; // the reservation bound the stored amount
                }
                stored = Math.min(stored, usableReadout);
            }
            // Adds this slot's units to what earlier slots already claim on the same key,
            // saturating at Long.MAX_VALUE.
            long demand = addOrMax(demandPerFiring.getOrDefault(template.key(), 0L), unitsPerExecution);
            // Example: 10 usable and a combined demand of 4 give 2 firings on the long lane. The
            // wide lane defers to the cap and the cell bound.
            BigInteger executions = widePayment ? cap : cap.min(BigInteger.valueOf(stored / demand));
            BigInteger exactKeyAsk = exactDemandPerFiring.getOrDefault(template.key(), BigInteger.ZERO)
                    .add(exactUnits);
            PlanAmount quota = reservation == null ? null : reservation.quotaExact(template.key(), details, input);
            BigInteger exactFamilyAsk = familyDemandPerFiring.getOrDefault(
                    template.key().getPrimaryKey(), PlanAmount.ZERO)
                    .add(PlanAmount.of(exactUnits)).exactValue();
            // Firings this cell can pay under its stock and family quota, also kept for the failing-cell readout.
            BigInteger batchScopePayable = cellPayableFirings(exactAvailable, exactKeyAsk,
                    quota == null ? null : quota.exactValue(), exactFamilyAsk);
            if (widePayment) {
                if (batchScopePayable != null) {
                    executions = executions.min(batchScopePayable);
                }
            } else {
                long familyLimited = executionsInsideFamilyQuota(reservation, details, input, template.key(),
                        familyDemandPerFiring, PlanAmount.of(exactUnits), executions.longValueExact());
                if (BigInteger.valueOf(familyLimited).compareTo(executions) < 0 && probe != null) {
                    probe.familyClamp++;
                }
                executions = BigInteger.valueOf(familyLimited);
            }
            if (executions.signum() > 0) {
                if (probe != null) {
                    probe.noteMinCell(minCellScope, slotIndex, template.key(), exactUnits, exactAvailable,
                            quota, usableReadout, exactKeyAsk, exactFamilyAsk, saturate(cap),
                            saturate(executions));
                }
                return new Candidate(template.key(), unitsPerExecution, executions, stored,
                        demand, exactUnits, false);
            }
            // A template that allows no firings is recorded as failing, and the loop moves to the
            // next template.
            if (probe != null) {
                probe.noteFailingCell(details, slotIndex, template.key(), exactUnits, exactAvailable,
                        quota, usableReadout, exactKeyAsk, exactFamilyAsk, saturate(cap), batchScopePayable);
            }
        }
        return null;
    }

    /** Templates the remaining family quota still allows. */
    private static long templatesInsideFamilyQuota(ParallelPlanReservation reservation, IPatternDetails details,
            IPatternDetails.IInput input, InputTemplate template, Map<Object, PlanAmount> familySpent) {
        // Without a quota there is no family limit. Otherwise the quota left is divided by the
        // template amount: a quota of 10 with 4 spent and a template amount of 4 allows 1 more
        // template.
        PlanAmount quota = reservation.quotaExact(template.key(), details, input);
        if (quota == null) {
            return Long.MAX_VALUE;
        }
        PlanAmount spent = familySpent.getOrDefault(template.key().getPrimaryKey(), PlanAmount.ZERO);
        PlanAmount left = quota.subtract(spent).max(PlanAmount.ZERO);
        return Ae2Amounts.toLong(left.divide(PlanAmount.of(template.amount())));
    }

    /** Firings the family quota allows, capped at {@code cap}. */
    private static long executionsInsideFamilyQuota(@Nullable ParallelPlanReservation reservation,
            IPatternDetails details, IPatternDetails.IInput input, @Nullable AEKey key,
            Map<Object, PlanAmount> familyDemandPerFiring, PlanAmount exactUnitsPerFiring,
            long cap) {
        // The family's per-firing demand includes the slots already chosen. A quota of 12 over a
        // combined demand of 5 allows 2 firings, never more than cap.
        if (reservation == null || key == null || exactUnitsPerFiring.signum() <= 0L) {
            return cap;
        }
        PlanAmount quota = reservation.quotaExact(key, details, input);
        if (quota == null) {
            return cap;
        }
        PlanAmount familyDemand = familyDemandPerFiring
                .getOrDefault(key.getPrimaryKey(), PlanAmount.ZERO)
                .add(exactUnitsPerFiring);
        if (familyDemand.signum() <= 0L) {
            return cap;
        }
        return Math.min(cap, Ae2Amounts.toLong(quota.divide(familyDemand)));
    }

    /**
     * Lists the fuzzy inventory matches the slot accepts for each declared stack, then the
     * declared key itself when it is stored or of unbounded supply and was not already listed. The
     * order of this list decides which candidate the search tries first.
     */
    private static List<InputTemplate> usableTemplates(ListCraftingInventory inventory, IPatternDetails.IInput input,
            @Nullable Level level, @Nullable ParallelPlanReservation reservation) {
        ArrayList<InputTemplate> templates = new ArrayList<>();
        GenericStack[] declared = input.getPossibleInputs();
        if (declared == null) {
            return templates;
        }
        HashSet<AEKey> emitted = new HashSet<>();
        for (GenericStack stack : declared) {
            if (stack == null || stack.what() == null) {
                continue;
            }
            if (stack.amount() > 0L) {
                // Fuzzy matches in the inventory that the slot accepts.
                for (AEKey fuzz : inventory.findFuzzyTemplates(stack.what())) {
                    if (fuzz != null && input.isValid(fuzz, level)) {
                        templates.add(new InputTemplate(fuzz, stack.amount()));
                        emitted.add(fuzz);
                    }
                }
            }
            AEKey self = stack.what();
            // The declared key itself, when stored or of unbounded supply.
            if (stack.amount() > 0L && !emitted.contains(self)) {
                boolean unbounded = reservation != null && reservation.isUnboundedSupply(self);
                if (unbounded
                        || exactStored(inventory, self).signum() > 0L) {
                    // Stored keys use the pool's own instance.
                    if (input.isValid(self, level)) {
                        // A stored key is replaced by the inventory's own instance, so later
                        // extractions find it; an unbounded key stays as declared.
                        templates.add(new InputTemplate(unbounded ? self : resolvePoolKey(inventory, self),
                                stack.amount()));
                        emitted.add(self);
                    }
                }
            }
        }
        return templates;
    }

    /**
     * The inventory's own instance of a key equal to {@code declared}, or {@code declared} itself when none is stored.
     */
    static AEKey resolvePoolKey(ListCraftingInventory inventory, AEKey declared) {
        // A linear scan of the inventory list that returns the first equal key.
        for (var entry : inventory.list) {
            if (entry != null && declared.equals(entry.getKey())) {
                return entry.getKey();
            }
        }
        return declared;
    }

    /**
     * A result above 1 means the slot has real substitutes, which switches the reservation to its
     * substitutable rule.
     */
    private static int countDistinctKeys(Iterable<InputTemplate> templates) {
        Set<AEKey> keys = new HashSet<>();
        for (InputTemplate template : templates) {
            if (template != null && template.key() != null) {
                keys.add(template.key());
            }
        }
        return keys.size();
    }

    /**
     * Clamps {@code requested} so every per-firing output and input amount stays representable in a long;
     * at least one firing is always attempted.
     */
    static long clampToRepresentablePerFiringAmounts(IPatternDetails details, long requested) {
        // Takes the smaller of the output and input ceilings. A request of 100 against a ceiling
        // of 50 gives 50, and the result is never below 1.
        BigInteger ceiling = representableOutputCeiling(details).min(representableInputCeiling(details));
        long limit = ceiling.compareTo(BigInteger.valueOf(requested)) >= 0 ? requested : ceiling.longValue();
        return Math.max(1L, limit);
    }

    /**
     * A zero operand gives 0. Otherwise an overflowing product saturates: 2^62 × 4 gives
     * Long.MAX_VALUE.
     */
    private static long multiplyOrMax(long left, long right) {
        if (left == 0L || right == 0L) {
            return 0L;
        }
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping.
     */
    private static long addOrMax(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Computed exactly in BigInteger, so multiplier × amount cannot overflow. A non-positive
     * factor gives zero, which callers read as "not a candidate".
     */
    private static BigInteger exactUnits(long multiplier, long templateAmount) {
        if (multiplier <= 0L || templateAmount <= 0L) {
            return BigInteger.ZERO;
        }
        return BigInteger.valueOf(multiplier).multiply(BigInteger.valueOf(templateAmount));
    }

    /** Exact stored amount of a key, resolved to its pool instance. */
    static BigInteger exactStored(ListCraftingInventory inventory, @Nullable AEKey key) {
        // A null key reads as zero stored. Otherwise the key is resolved to its pool instance
        // before the exact amount is read.
        if (key == null) {
            return BigInteger.ZERO;
        }
        return WideCraftingInventory.amount(
                inventory, resolvePoolKey(inventory, key));
    }

    /** Clamps to the range from zero to the long ceiling. */
    private static long saturate(BigInteger exact) {
        // Null and negative values become 0, and anything above the long ceiling becomes the
        // ceiling.
        if (exact == null || exact.signum() <= 0L) {
            return 0L;
        }
        return exact.min(WideCeilings.LONG_ACCOUNT).longValue();
    }
}
