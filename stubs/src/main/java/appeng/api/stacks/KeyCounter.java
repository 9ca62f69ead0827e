// Stand-in for AE2's appeng.api.stacks.KeyCounter: a count per key, in insertion order.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;
import java.util.Set;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> counts = new Object2LongLinkedOpenHashMap<>();

    /** Adds to the key's count; the count saturates at the ends of {@code long} instead of wrapping. */
    public void add(AEKey key, long amount) {
        long current = counts.getLong(key);
        long sum = current + amount;
        if (((current ^ sum) & (amount ^ sum)) < 0) sum = current < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        counts.put(key, sum);
    }

    public void addAll(KeyCounter other) {
        for (var entry : other) add(entry.getKey(), entry.getLongValue());
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public long remove(AEKey key) {
        return counts.removeLong(key);
    }

    public void set(AEKey key, long amount) {
        counts.put(key, amount);
    }

    public long get(AEKey key) {
        return counts.getLong(key);
    }

    /** The entries whose keys match the key fuzzily. */
    public java.util.Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, appeng.api.config.FuzzyMode fuzzy) {
        // The fuzzy mode has no effect here, because fuzzyEquals only compares primary keys; in
        // AE2 the mode chooses which range of item durability counts as a match.
        return counts.object2LongEntrySet().stream().filter(entry -> key.fuzzyEquals(entry.getKey(), fuzzy)).toList();
    }

    public void removeZeros() {
        counts.object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0);
    }

    public void clear() {
        counts.clear();
    }

    public void reset() {
        for (var entry : counts.object2LongEntrySet()) entry.setValue(0);
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    public int size() {
        return counts.size();
    }

    public Set<AEKey> keySet() {
        return counts.keySet();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return counts.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
