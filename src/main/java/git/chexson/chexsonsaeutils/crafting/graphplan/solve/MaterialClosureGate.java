package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphInput;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Checks that a finished plan accounts for every unit it consumes. For each key, what the plan's
 * crafts consume, plus the request itself for the target, must be covered by what the plan takes
 * from stock, emits, reports missing, crafts, gets back as input remainders and extracts for
 * rings. Inputs with alternatives (extract candidates, fuzzy variants) draw on whichever of their
 * keys has cover left. When in doubt the gate counts supply, never demand, so a consistent plan is
 * never declined.
 */
public final class MaterialClosureGate {
    /** How many uncovered keys a decline reason or hole explanation names. */
    private static final int NAMED_KEYS = 8;

    private MaterialClosureGate() {
    }

    /**
     * The materials of a plan per pattern: {@code assigned} holds each input at the key the
     * pattern names first; {@code envelopes} holds every key an input may be drawn from, each at
     * the full amount, so a consumer never draws beyond its envelope.
     */
    public record MaterialPlanBill(Map<IPatternDetails, WideKeyCounter> assigned,
                                   Map<IPatternDetails, WideKeyCounter> envelopes) {
    }

    @Nullable
    public static String validate(@Nullable GraphPlanningState plan, CraftGraph graph, long requested,
            @Nullable Map<AEKey, PlanAmount> shortageSink) {
        return validate(plan, graph, PlanAmount.of(requested), shortageSink);
    }

    /**
     * Returns the decline reason, or null when every key is covered. Uncovered amounts go into the
     * shortage sink, keyed in the order they were found.
     */
    @Nullable
    public static String validate(@Nullable GraphPlanningState plan, CraftGraph graph, PlanAmount requested,
            @Nullable Map<AEKey, PlanAmount> shortageSink) {
        if (plan == null) {
            return null;
        }
        Map<AEKey, BigInteger> shortage = new Ledger(plan, graph, requested.exactValue()).shortage();
        if (shortage.isEmpty()) {
            return null;
        }
        if (shortageSink != null) {
            shortage.forEach((key, amount) -> shortageSink.put(key, PlanAmount.of(amount)));
        }
        List<String> named = new ArrayList<>();
        for (var entry : shortage.entrySet()) {
            named.add(named.size() < NAMED_KEYS ? entry.getKey() + " short " + entry.getValue() : "...");
            if (named.size() > NAMED_KEYS) {
                break;
            }
        }
        return "material closure violated: " + shortage.size() + " key(s) uncovered (" + String.join(", ", named) + ")";
    }

    /** One line per key: what the plan consumes of it against each kind of cover. */
    public static String explainHoles(GraphPlanningState plan, CraftGraph graph, List<AEKey> holes) {
        Ledger ledger = new Ledger(plan, graph, BigInteger.ZERO);
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (AEKey key : holes) {
            if (shown++ == NAMED_KEYS) {
                out.append(" ...(+").append(holes.size() - NAMED_KEYS).append(')');
                break;
            }
            out.append(shown > 1 ? "; " : "").append(key)
                    .append(" consumed=").append(ledger.fixedDemand.getOrDefault(key, BigInteger.ZERO))
                    .append(" crafted=").append(ledger.crafted.getOrDefault(key, BigInteger.ZERO))
                    .append(" stock=").append(amount(plan.used(), key))
                    .append(" emitted=").append(amount(plan.emitted(), key))
                    .append(" missing=").append(amount(plan.missing(), key))
                    .append(" ring=").append(amount(plan.ringExtractions(), key))
                    .append(" producers=").append(graph.producersByOutput().getOrDefault(key, List.of()).size());
        }
        return out.toString();
    }

    /** The materials each crafted pattern of the plan draws, see {@link MaterialPlanBill}. */
    public static MaterialPlanBill buildMaterialPlan(GraphPlanningState plan, CraftGraph graph, PlanAmount finalAmount) {
        Map<IPatternDetails, WideKeyCounter> assigned = new LinkedHashMap<>();
        Map<IPatternDetails, WideKeyCounter> envelopes = new LinkedHashMap<>();
        if (finalAmount.signum() <= 0) {
            return new MaterialPlanBill(assigned, envelopes);
        }
        for (IPatternDetails pattern : plan.craftsWide().keysInRegistrationOrder()) {
            BigInteger times = plan.craftsWide().getAmount(pattern).exactValue();
            if (times.signum() <= 0) {
                continue;
            }
            WideKeyCounter patternAssigned = new WideKeyCounter();
            WideKeyCounter patternEnvelope = new WideKeyCounter();
            for (Input input : inputs(pattern, graph.patternsBySource().get(pattern))) {
                var first = input.options().getFirst();
                patternAssigned.add(first.key(), first.perUnit().multiply(input.units()).multiply(times));
                for (Option option : input.options()) {
                    patternEnvelope.add(option.key(), option.perUnit().multiply(input.units()).multiply(times));
                }
            }
            assigned.put(pattern, patternAssigned);
            envelopes.put(pattern, patternEnvelope);
        }
        return new MaterialPlanBill(assigned, envelopes);
    }

    private static BigInteger amount(WideKeyCounter counter, AEKey key) {
        return counter.getAmount(key).exactValue().max(BigInteger.ZERO);
    }

    /** One way to satisfy an input: a key and how much of it one unit of the input takes. */
    private record Option(AEKey key, BigInteger perUnit) {
    }

    /**
     * An input as the gate sees it: its options, the first being the key the pattern names, and
     * its units per craft. A consumed input leaves its remainder key behind for each unit.
     */
    private record Input(List<Option> options, BigInteger units, boolean consumed, @Nullable AEKey remainder) {
    }

    private static List<Input> inputs(IPatternDetails pattern, @Nullable GraphPattern compiled) {
        List<Input> inputs = new ArrayList<>();
        if (compiled != null) {
            for (GraphInput input : compiled.inputs()) {
                Map<AEKey, BigInteger> options = new LinkedHashMap<>();
                options.put(input.key(), BigInteger.valueOf(input.amountPerCraft()));
                if (input.extractCandidates() != null) {
                    input.extractCandidates().forEach(candidate ->
                            options.putIfAbsent(candidate.key(), BigInteger.valueOf(candidate.amount())));
                }
                if (input.validVariants() != null) {
                    input.validVariants().forEach(variant -> options.putIfAbsent(variant, BigInteger.valueOf(input.amountPerCraft())));
                }
                boolean consumed = input.mode() != GraphInput.Mode.RETURNED && input.mode() != GraphInput.Mode.FINITE_USE;
                inputs.add(new Input(toOptions(options), BigInteger.valueOf(input.multiplier()), consumed, input.remainderKey()));
            }
            return inputs;
        }
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            Map<AEKey, BigInteger> options = new LinkedHashMap<>();
            AEKey remainder = null;
            for (GenericStack candidate : input.getPossibleInputs()) {
                options.putIfAbsent(candidate.what(), BigInteger.valueOf(candidate.amount()));
                if (remainder == null) {
                    remainder = input.getRemainingKey(candidate.what());
                }
            }
            if (!options.isEmpty()) {
                inputs.add(new Input(toOptions(options), BigInteger.valueOf(input.getMultiplier()), true, remainder));
            }
        }
        return inputs;
    }

    private static List<Option> toOptions(Map<AEKey, BigInteger> options) {
        List<Option> list = new ArrayList<>(options.size());
        options.forEach((key, perUnit) -> list.add(new Option(key, perUnit)));
        return list;
    }

    /** Demand and cover of one plan, per key. */
    private static final class Ledger {
        private final Map<AEKey, BigInteger> fixedDemand = new LinkedHashMap<>();
        private final Map<AEKey, BigInteger> crafted = new LinkedHashMap<>();
        private final Map<AEKey, BigInteger> cover = new LinkedHashMap<>();
        private final List<Flexible> flexible = new ArrayList<>();

        private record Flexible(List<Option> options, BigInteger units) {
        }

        private Ledger(GraphPlanningState plan, CraftGraph graph, BigInteger requested) {
            if (requested.signum() > 0) {
                fixedDemand.merge(graph.target(), requested, BigInteger::add);
            }
            for (IPatternDetails pattern : plan.craftsWide().keysInRegistrationOrder()) {
                BigInteger times = plan.craftsWide().getAmount(pattern).exactValue();
                if (times.signum() <= 0) {
                    continue;
                }
                GraphPattern compiled = graph.patternsBySource().get(pattern);
                List<GenericStack> outputs = compiled != null ? compiled.allOutputs() : pattern.getOutputs();
                for (GenericStack output : outputs) {
                    crafted.merge(output.what(), BigInteger.valueOf(output.amount()).multiply(times), BigInteger::add);
                }
                for (Input input : inputs(pattern, compiled)) {
                    BigInteger units = input.units().multiply(times);
                    if (input.remainder() != null) {
                        // Each unit leaves one remainder; counting it in full only widens cover.
                        BigInteger perUnit = input.options().getFirst().perUnit();
                        cover.merge(input.remainder(), perUnit.multiply(units), BigInteger::add);
                    }
                    if (!input.consumed()) {
                        continue;
                    }
                    if (input.options().size() == 1) {
                        Option only = input.options().getFirst();
                        fixedDemand.merge(only.key(), only.perUnit().multiply(units), BigInteger::add);
                    } else {
                        flexible.add(new Flexible(input.options(), units));
                    }
                }
            }
            crafted.forEach((key, amount) -> cover.merge(key, amount, BigInteger::add));
            addCover(plan.used());
            addCover(plan.emitted());
            addCover(plan.missing());
            addCover(plan.ringExtractions());
            addCover(plan.recursiveInternalItems());
        }

        private void addCover(WideKeyCounter counter) {
            for (AEKey key : counter.keys()) {
                BigInteger amount = counter.getAmount(key).exactValue();
                if (amount.signum() > 0) {
                    cover.merge(key, amount, BigInteger::add);
                }
            }
        }

        /** Uncovered amount per key; inputs with the fewest options are served first. */
        private Map<AEKey, BigInteger> shortage() {
            Map<AEKey, BigInteger> spare = new LinkedHashMap<>(cover);
            Map<AEKey, BigInteger> shortage = new LinkedHashMap<>();
            fixedDemand.forEach((key, amount) -> {
                BigInteger left = spare.getOrDefault(key, BigInteger.ZERO).subtract(amount);
                spare.put(key, left.max(BigInteger.ZERO));
                if (left.signum() < 0) {
                    shortage.merge(key, left.negate(), BigInteger::add);
                }
            });
            List<Flexible> ordered = new ArrayList<>(flexible);
            ordered.sort(Comparator.comparingInt(entry -> entry.options().size()));
            for (Flexible input : ordered) {
                BigInteger units = input.units();
                for (Option option : input.options()) {
                    if (units.signum() == 0 || option.perUnit().signum() <= 0) {
                        continue;
                    }
                    BigInteger available = spare.getOrDefault(option.key(), BigInteger.ZERO);
                    BigInteger taken = units.min(available.divide(option.perUnit()));
                    spare.put(option.key(), available.subtract(taken.multiply(option.perUnit())));
                    units = units.subtract(taken);
                }
                Option first = input.options().getFirst();
                BigInteger uncovered = first.perUnit().multiply(units);
                if (uncovered.signum() > 0) {
                    shortage.merge(first.key(), uncovered, BigInteger::add);
                }
            }
            return shortage;
        }
    }
}
