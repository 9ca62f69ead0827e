package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Amount arithmetic shared by signatures, patterns and tasks. Lists are compared as amounts per key, in any order;
 * every product and sum is checked, and an overflow yields an empty list, zero or null rather than a wrong amount.
 */
public final class DirectProcessingStackSupport {
    private DirectProcessingStackSupport() {
    }

    /**
     * Sums the amounts per key in first-seen order. Null stacks and non-positive amounts are skipped; a sum past
     * Long.MAX_VALUE throws ArithmeticException.
     */
    public static Map<AEKey, Long> stackAmounts(List<GenericStack> stacks) {
        Map<AEKey, Long> amounts = new LinkedHashMap<>();
        for (GenericStack stack : stacks) {
            if (stack != null && stack.amount() > 0L) {
                amounts.merge(stack.what(), stack.amount(), Math::addExact);
            }
        }
        return amounts;
    }

    public static Map<AEKey, Long> signatureInputAmounts(List<RecipeSignatureInput> inputs) {
        Map<AEKey, Long> amounts = new LinkedHashMap<>();
        for (RecipeSignatureInput input : inputs) {
            amounts.merge(input.key(), input.amount(), Math::addExact);
        }
        return amounts;
    }

    /**
     * Merges equal keys and drops empty stacks; an overflowing sum gives an empty list.
     */
    public static List<GenericStack> normalizeStacks(@Nullable List<GenericStack> stacks) {
        if (stacks == null) {
            return List.of();
        }
        try {
            return toStacks(stackAmounts(stacks));
        } catch (ArithmeticException overflow) {
            return List.of();
        }
    }

    /**
     * Every amount times factor; an overflow or a factor below one gives an empty list.
     */
    public static List<GenericStack> scaleStacks(List<GenericStack> stacks, long factor) {
        List<GenericStack> scaled = new ArrayList<>();
        for (GenericStack stack : stacks) {
            long amount = multiplyOrZero(stack.amount(), factor);
            if (amount <= 0L) {
                return List.of();
            }
            scaled.add(new GenericStack(stack.what(), amount));
        }
        return List.copyOf(scaled);
    }

    public static boolean stacksEqual(List<GenericStack> left, List<GenericStack> right) {
        List<GenericStack> normalizedLeft = normalizeStacks(left);
        return !normalizedLeft.isEmpty() && stackAmounts(normalizedLeft).equals(stackAmounts(normalizeStacks(right)));
    }

    /**
     * The product, or 0 when either factor is not positive or the product overflows.
     */
    public static long multiplyOrZero(long amount, long factor) {
        if (amount <= 0L || factor <= 0L || amount > Long.MAX_VALUE / factor) {
            return 0L;
        }
        return amount * factor;
    }

    public static List<RecipeSignatureInput> toSignatureInputs(List<GenericStack> stacks) {
        return normalizeStacks(stacks).stream().map(stack -> new RecipeSignatureInput(stack.what(), stack.amount())).toList();
    }

    public static List<GenericStack> toGenericStacks(List<RecipeSignatureInput> inputs) {
        return inputs.stream().map(input -> new GenericStack(input.key(), input.amount())).toList();
    }

    /**
     * How many times unit fits exactly into provided: both must hold the same keys, each provided amount the same
     * whole multiple of its unit amount. For example {A: 6, B: 3} over {A: 2, B: 1} gives 3, and {A: 6, B: 2} gives
     * null. Null also when either side is empty.
     */
    @Nullable
    public static Long deriveExecutionCount(List<RecipeSignatureInput> provided, List<RecipeSignatureInput> unit) {
        try {
            return executionCount(signatureInputAmounts(provided), signatureInputAmounts(unit));
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    @Nullable
    public static Long deriveExecutionCountFromStacks(List<GenericStack> provided, List<GenericStack> unit) {
        List<GenericStack> normalizedProvided = normalizeStacks(provided);
        List<GenericStack> normalizedUnit = normalizeStacks(unit);
        return executionCount(stackAmounts(normalizedProvided), stackAmounts(normalizedUnit));
    }

    @Nullable
    private static Long executionCount(Map<AEKey, Long> provided, Map<AEKey, Long> unit) {
        if (provided.isEmpty() || !provided.keySet().equals(unit.keySet())) {
            return null;
        }
        Long count = null;
        for (Map.Entry<AEKey, Long> entry : unit.entrySet()) {
            long have = provided.get(entry.getKey());
            if (have % entry.getValue() != 0L) {
                return null;
            }
            long times = have / entry.getValue();
            if (times <= 0L || count != null && count != times) {
                return null;
            }
            count = times;
        }
        return count;
    }

    /**
     * The inputs one execution of the pattern consumes when each slot takes the option that fits the signature: the
     * totals must be a whole multiple of the signature's inputs. Empty when no choice of options fits.
     */
    public static List<RecipeSignatureInput> patternInputs(IPatternDetails pattern, RecipeSignature signature) {
        return resolve(pattern, signature, -1, null);
    }

    /**
     * As {@link #patternInputs(IPatternDetails, RecipeSignature)}, with the given slot held to the given option.
     */
    public static List<RecipeSignatureInput> patternInputs(IPatternDetails pattern, RecipeSignature signature, int slot, AEKey option) {
        return resolve(pattern, signature, slot, option);
    }

    private static List<RecipeSignatureInput> resolve(IPatternDetails pattern, RecipeSignature signature, int fixedSlot,
            @Nullable AEKey fixedOption) {
        Map<AEKey, Long> wanted;
        try {
            wanted = signatureInputAmounts(signature.inputs());
        } catch (ArithmeticException overflow) {
            return List.of();
        }
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        Map<AEKey, Long> chosen = new LinkedHashMap<>();
        if (wanted.isEmpty() || inputs.length == 0 || !choose(inputs, 0, fixedSlot, fixedOption, wanted, chosen)) {
            return List.of();
        }
        return toSignatureInputs(toStacks(chosen));
    }

    // Depth-first over the slots' options; only keys the signature names are tried, so the search stays small.
    private static boolean choose(IPatternDetails.IInput[] inputs, int slot, int fixedSlot, @Nullable AEKey fixedOption,
            Map<AEKey, Long> wanted, Map<AEKey, Long> chosen) {
        if (slot == inputs.length) {
            return executionCount(chosen, wanted) != null;
        }
        for (GenericStack option : inputs[slot].getPossibleInputs()) {
            if (option == null || !wanted.containsKey(option.what())
                    || slot == fixedSlot && !option.what().equals(fixedOption)) {
                continue;
            }
            long amount = multiplyOrZero(option.amount(), inputs[slot].getMultiplier());
            long before = chosen.getOrDefault(option.what(), 0L);
            if (amount <= 0L || before > Long.MAX_VALUE - amount) {
                continue;
            }
            chosen.put(option.what(), before + amount);
            if (choose(inputs, slot + 1, fixedSlot, fixedOption, wanted, chosen)) {
                return true;
            }
            if (before == 0L) {
                chosen.remove(option.what());
            } else {
                chosen.put(option.what(), before);
            }
        }
        return false;
    }

    private static List<GenericStack> toStacks(Map<AEKey, Long> amounts) {
        return amounts.entrySet().stream().map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
    }
}
