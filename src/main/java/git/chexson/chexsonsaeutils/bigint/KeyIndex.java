/*
 * Assigns each distinct AE key a dense int id in first-seen order, starting at 0. A fastutil map
 * serves key-to-id lookups and a growing array serves id-to-key lookups. idOf creates ids as
 * needed, while lookup only reads and returns -1 for unknown keys.
 */
package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;

/** Interns AE keys to dense int ids. */
public final class KeyIndex {
    private static final int MISSING = -1;
    private final Object2IntOpenHashMap<AEKey> ids;
    private AEKey[] keys;
    private int count;

    public KeyIndex() { this(64); }

    public KeyIndex(int expectedKeys) {
        int capacity = Math.max(16, expectedKeys);
        ids = new Object2IntOpenHashMap<>(capacity * 2);
        ids.defaultReturnValue(MISSING);
        keys = new AEKey[capacity];
    }

    public int idOf(AEKey key) {
        int existing = ids.getInt(key);
        if (existing != MISSING) return existing;
        int id = count++;
        // The array doubles when full; nothing is ever removed, so ids stay stable.
        if (id == keys.length) keys = Arrays.copyOf(keys, keys.length << 1);
        keys[id] = key;
        ids.put(key, id);
        return id;
    }

    public int lookup(AEKey key) {
        return ids.getInt(key);
    }

    public AEKey keyOf(int id) {
        return keys[id];
    }

    public int size() {
        return count;
    }
}
