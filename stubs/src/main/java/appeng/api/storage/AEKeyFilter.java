// Stand-in for AE2's appeng.api.storage.AEKeyFilter: a predicate on keys.
package appeng.api.storage;

import appeng.api.stacks.AEKey;

@FunctionalInterface
public interface AEKeyFilter {
    boolean matches(AEKey what);
}
