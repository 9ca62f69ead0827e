// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.network.MapDelta: the changes to a map, updated and removed keys.
package cn.dancingsnow.neoecoae.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public record MapDelta<K, V>(Map<K, V> updates, Set<K> removals) {
    /** The map with the removals taken out and the updates put in. */
    public Map<K, V> apply(Map<K, V> base) {
        Map<K, V> result = new HashMap<>(base);
        removals.forEach(result::remove);
        result.putAll(updates);
        return Map.copyOf(result);
    }
}
