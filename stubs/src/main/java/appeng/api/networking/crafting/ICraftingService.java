// Stand-in for AE2's appeng.api.networking.crafting.ICraftingService: the grid's patterns and crafting.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyFilter;

import java.util.Collection;
import java.util.Set;

public interface ICraftingService extends IGridService {
    Set<AEKey> getCraftables(AEKeyFilter filter);

    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    boolean isCraftable(AEKey what);

    boolean canEmitFor(AEKey what);
}
