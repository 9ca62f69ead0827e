/*
 * Lets AE2's creative cell inventory report, through UnboundedStorageSupply, which keys it
 * supplies without limit: the keys configured on the cell.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.storage;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;

import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "appeng.me.cells.CreativeCellInventory", remap = false)
public abstract class CreativeCellSupplyMixin
        implements UnboundedStorageSupply {
    @Shadow
    @Final
    private Set<AEKey> configured;

    /**
     * Set.copyOf returns an unmodifiable copy, so callers cannot change the cell's configured set
     * through it.
     */
    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        return Set.copyOf(configured);
    }
}
