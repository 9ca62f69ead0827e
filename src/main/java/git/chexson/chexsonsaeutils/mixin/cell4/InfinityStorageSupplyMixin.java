/*
 * Gives the target infinity storage the UnboundedStorageSupply interface and answers with the keys
 * that its available-stacks listing reports at the time of the call.
 */
package git.chexson.chexsonsaeutils.mixin.cell4;

import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// 无限存储当前可用的全部键都视为无限供给。
@Pseudo
@Mixin(targets = "com.cell4.common.storage.AbstractInfinityStorage", remap = false)
public abstract class InfinityStorageSupplyMixin implements UnboundedStorageSupply {

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        // Set.copyOf takes an unmodifiable snapshot, so later changes to the storage contents do
        // not show in the returned set.
        return Set.copyOf(((MEStorage) this).getAvailableStacks().keySet());
    }
}
