// Stand-in for AE2's appeng.util.prioritylist.IPartitionList: the keys a storage is partitioned to.
package appeng.util.prioritylist;

import appeng.api.config.IncludeExclude;
import appeng.api.stacks.AEKey;

import java.util.Set;

public interface IPartitionList {
    boolean isListed(AEKey input);

    boolean isEmpty();

    /** An empty list lets everything pass; otherwise a whitelist passes listed keys and a blacklist the others. */
    default boolean matchesFilter(AEKey key, IncludeExclude mode) {
        if (isEmpty()) return true;
        return isListed(key) == (mode == IncludeExclude.WHITELIST);
    }

    static IPartitionList of(Set<AEKey> keys) {
        Set<AEKey> copy = Set.copyOf(keys);
        return new IPartitionList() {
            @Override
            public boolean isListed(AEKey input) {
                return copy.contains(input);
            }

            @Override
            public boolean isEmpty() {
                return copy.isEmpty();
            }
        };
    }
}
