// Stand-in for AE2's appeng.api.stacks.KeyCounter: a count per key, in insertion order.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> counts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        counts.addTo(key, amount);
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

    public boolean containsKey(AEKey key) {
        return counts.containsKey(key);
    }

    public @Nullable AEKey getFirstKey() {
        return counts.isEmpty() ? null : counts.firstKey();
    }

    public @Nullable Object2LongMap.Entry<AEKey> getFirstEntry() {
        return counts.isEmpty() ? null : counts.object2LongEntrySet().iterator().next();
    }

    /** The entries whose key shares the given key's primary key. */
    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, FuzzyMode fuzzy) {
        List<Object2LongMap.Entry<AEKey>> found = new ArrayList<>();
        for (var entry : this) if (entry.getKey().fuzzyEquals(key, fuzzy)) found.add(entry);
        return found;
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
