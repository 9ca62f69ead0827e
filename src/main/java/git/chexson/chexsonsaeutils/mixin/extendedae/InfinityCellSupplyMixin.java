/*
 * Reports the single key recorded by the target infinity cell inventory as its only unbounded
 * supply key, through the UnboundedStorageSupply interface.
 */
package git.chexson.chexsonsaeutils.mixin.extendedae;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;

import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "com.glodblock.github.extendedae.common.inventory.InfinityCellInventory", remap = false)
public abstract class InfinityCellSupplyMixin implements UnboundedStorageSupply {

    /**
     * Shadow of the target's recorded key, which is read only here.
     */
    @Shadow
    @Final
    private AEKey record;

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        // Set.of rejects null, so a cell with no recorded key throws NullPointerException instead
        // of returning an empty set.
        return Set.of(this.record);
    }
}
