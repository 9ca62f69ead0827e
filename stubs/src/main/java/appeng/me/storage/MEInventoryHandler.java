// Stand-in for AE2's appeng.me.storage.MEInventoryHandler: wraps a storage with a partition filter, insertion and
// extraction switches and overflow voiding (the fields this mod's mixins read); nothing here sets them, so it lets
// everything through.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.config.IncludeExclude;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.util.prioritylist.IPartitionList;

import java.util.Set;

public class MEInventoryHandler extends DelegatingMEInventory {
    private boolean filterOnExtraction;
    private boolean allowInsertion = true;
    private boolean allowExtraction = true;
    private boolean voidOverflow;
    private IPartitionList partitionList = IPartitionList.of(Set.of());
    private IncludeExclude partitionListMode = IncludeExclude.WHITELIST;

    public MEInventoryHandler(MEStorage inventory) {
        super(inventory);
    }

    protected boolean canExtract(AEKey what) {
        return allowExtraction && partitionList.matchesFilter(what, partitionListMode);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (!allowInsertion || !partitionList.matchesFilter(what, partitionListMode)) return 0;
        long inserted = super.insert(what, amount, mode, source);
        return voidOverflow ? amount : inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (!allowExtraction || filterOnExtraction && !canExtract(what)) return 0;
        return super.extract(what, amount, mode, source);
    }
}
