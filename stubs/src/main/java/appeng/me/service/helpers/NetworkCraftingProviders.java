// Stand-in for AE2's appeng.me.service.helpers.NetworkCraftingProviders: the patterns the grid's providers offer,
// by output, highest provider priority first; the version moves each time the offered patterns change.
package appeng.me.service.helpers;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkCraftingProviders {
    private final Map<AEKey, List<IPatternDetails>> craftableItems = new LinkedHashMap<>();
    private final Map<IPatternDetails, List<ICraftingProvider>> providersByPattern = new IdentityHashMap<>();
    private final Set<AEKey> emitableItems = new LinkedHashSet<>();
    private List<Object> lastContent = List.of();
    private long lastModifiedOnTick;

    /** Re-reads the providers; only a real change of patterns or emitable keys counts as a modification. */
    public void update(List<ICraftingProvider> providers) {
        List<Object> content = new ArrayList<>();
        for (ICraftingProvider provider : providers) {
            content.add(provider);
            content.addAll(provider.getAvailablePatterns());
            content.addAll(provider.getEmitableItems());
            content.add(provider.getPatternPriority());
        }
        if (content.equals(lastContent)) return;
        lastContent = content;
        // Counts changes upward from zero, whereas AE2's class records the game tick on which the
        // change happened.
        lastModifiedOnTick++;
        craftableItems.clear();
        providersByPattern.clear();
        emitableItems.clear();
        List<ICraftingProvider> byPriority = new ArrayList<>(providers);
        byPriority.sort(Comparator.comparingInt(ICraftingProvider::getPatternPriority).reversed());
        for (ICraftingProvider provider : byPriority) {
            emitableItems.addAll(provider.getEmitableItems());
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                providersByPattern.computeIfAbsent(pattern, ignored -> new ArrayList<>()).add(provider);
                for (GenericStack output : pattern.getOutputs()) {
                    List<IPatternDetails> patterns = craftableItems.computeIfAbsent(output.what(), ignored -> new ArrayList<>());
                    if (!patterns.contains(pattern)) patterns.add(pattern);
                }
            }
        }
    }

    public long getLastModifiedOnTick() {
        return lastModifiedOnTick;
    }

    public List<IPatternDetails> getCraftingFor(AEKey key) {
        return List.copyOf(craftableItems.getOrDefault(key, List.of()));
    }

    public Set<AEKey> getCraftables() {
        return craftableItems.keySet();
    }

    public boolean canEmitFor(AEKey key) {
        return emitableItems.contains(key);
    }

    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        return List.copyOf(providersByPattern.getOrDefault(pattern, List.of()));
    }
}
