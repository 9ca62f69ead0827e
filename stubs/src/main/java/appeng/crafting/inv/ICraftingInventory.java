// Stand-in for AE2's appeng.crafting.inv.ICraftingInventory: the stock a crafting simulation draws from.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

import java.util.Collection;

public interface ICraftingInventory {
    void insert(AEKey what, long amount, Actionable mode);

    long extract(AEKey what, long amount, Actionable mode);

    Collection<AEKey> findFuzzyTemplates(AEKey what);
}
