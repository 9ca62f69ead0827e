/*
 * Searches the stored pattern stacks for a space-separated query and records each matching slot as
 * one bit in a long array. findMatches tokenizes the query and walks every non-empty slot. It
 * first tests the stack's own names, then the decoded pattern's outputs and possible inputs.
 * Decoded patterns are read from and written to the shared DecodedPatternEntryCache, keyed by slot
 * and stack, so repeated searches only decode stacks that changed. The bit array must be at least
 * bitsetSize(totalSlots) words long.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternMatrixSearch {

    private PatternMatrixSearch() {
    }

    public static int bitsetSize(int totalSlots) {
        // Rounds up to whole 64-bit words, with at least one word even for zero slots, because +
        // binds tighter than >>>. For example, 65 slots gives (65 + 63) >>> 6 = 2 words, and 0
        // slots gives 64 >>> 6 = 1.
        return Math.max(1, totalSlots) + 63 >>> 6;
    }

    public static int findMatches(
            PatternSlotStore store,
            DecodedPatternEntryCache decodedPatternEntryCache,
            @Nullable Level level,
            String rawQuery,
            long[] matchBits
    ) {
        // Clearing first means bits from a previous query never survive, including on the early
        // return below.
        Arrays.fill(matchBits, 0L);
        List<String> tokens = tokenize(rawQuery);
        // A blank query, or having no level to decode patterns with, matches nothing.
        if (tokens.isEmpty() || level == null) {
            return 0;
        }

        int matches = 0;
        for (int slot = 0; slot < store.getTotalSlots(); slot++) {
            ItemStack stack = store.getStackInSlot(slot);
            // The cheap name check runs first, so a pattern is decoded only when the stack itself
            // does not match.
            if (!stack.isEmpty() && (matchesStack(stack, tokens) || matchesPattern(slot, stack, tokens, level, decodedPatternEntryCache))) {
                // For example, slot 70 sets bit 6 (70 & 63) of word 1 (70 >>> 6).
                matchBits[slot >>> 6] |= (1L << (slot & 63));
                matches++;
            }
        }
        return matches;
    }

    private static boolean matchesPattern(int slot, ItemStack encodedPattern, List<String> tokens, Level level, DecodedPatternEntryCache cache) {
        IPatternDetails patternDetails = cachedPattern(cache, slot, encodedPattern);
        // Decode only when the cache holds nothing for this exact stack (a cached null means "not a pattern").
        if (patternDetails == null && !cache.matches(slot, encodedPattern)) {
            patternDetails = PatternDetailsHelper.decodePattern(encodedPattern, level);
            cache.put(slot, encodedPattern, patternDetails);
        }
        if (patternDetails == null) {
            return false;
        }

        // A pattern matches when any output, or any alternative item of any input, matches the
        // tokens.
        for (GenericStack output : patternDetails.getOutputs()) {
            if (matchesGenericStack(output, tokens)) {
                return true;
            }
        }

        for (IPatternDetails.IInput input : patternDetails.getInputs()) {
            for (GenericStack possibleInput : input.getPossibleInputs()) {
                if (matchesGenericStack(possibleInput, tokens)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    private static IPatternDetails cachedPattern(DecodedPatternEntryCache cache, int slot, ItemStack encodedPattern) {
        DecodedPatternEntryCache.Entry entry = cache.get(slot);
        // An entry is used only when cache.matches confirms it was stored for this exact stack, so
        // a stale entry from a replaced stack reads as null.
        return entry != null && cache.matches(slot, encodedPattern) ? entry.patternDetails() : null;
    }

    private static boolean matchesGenericStack(@Nullable GenericStack stack, List<String> tokens) {
        // Only item keys are compared, through a stack built from the key; null stacks and other
        // key kinds never match.
        return stack != null
                && stack.what() instanceof AEItemKey itemKey
                && matchesStack(itemKey.toStack(), tokens);
    }

    private static boolean matchesStack(ItemStack stack, List<String> tokens) {
        if (stack.isEmpty()) {
            return false;
        }

        // The set drops duplicates, for example when the hover name equals the translated name, so
        // each distinct text is tokenized once, in insertion order.
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(Component.translatable(stack.getDescriptionId()).getString());
        candidates.add(stack.getHoverName().getString());
        // The registry id has the form "namespace:path" and becomes a single token, because
        // tokenize splits on spaces only; a query of "iron" still matches "minecraft:iron_ingot"
        // through contains.
        stack.getItemHolder().unwrapKey().ifPresent(key -> candidates.add(key.location().toString()));

        for (String candidate : candidates) {
            if (compareTokens(tokens, tokenize(candidate))) {
                return true;
            }
        }

        return false;
    }

    public static List<String> tokenize(@Nullable String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. Runs of spaces produce
        // blank pieces, which are dropped below.
        String lowered = text.trim().toLowerCase(Locale.ROOT);
        List<String> tokens = new ArrayList<>();
        for (String token : lowered.split(" ")) {
            if (!token.isBlank()) {
                tokens.add(token.trim());
            }
        }
        return tokens;
    }

    public static boolean compareTokens(List<String> filter, List<String> target) {
        // Succeeds when the filter tokens appear in order as substrings of distinct target tokens,
        // with gaps allowed. For example, [iron, ing] against [iron, ingot] matches, while [ing,
        // iron] does not. An empty filter always matches, and a filter longer than the target
        // never enters the loop, so it returns false.
        for (int p = 0; p <= target.size() - filter.size(); p++) {
            int q = p;
            int f = 0;
            while (q < target.size() && f < filter.size()) {
                String tt = target.get(q);
                String ft = filter.get(f);
                if (tt.contains(ft)) {
                    q++;
                    f++;
                } else {
                    q++;
                }
            }
            if (f >= filter.size()) {
                return true;
            }
        }
        return false;
    }
}
