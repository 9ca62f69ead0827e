// Stand-in for AE2's appeng.api.networking.crafting.ICraftingService: the grid's patterns, CPUs and calculations.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.AEKeyFilter;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ICraftingService extends IGridService {
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    @Nullable AEKey getFuzzyCraftable(AEKey whatToCraft, AEKeyFilter filter);

    default boolean isCraftable(AEKey what) {
        return !getCraftingFor(what).isEmpty();
    }

    Set<AEKey> getCraftables(AEKeyFilter filter);

    boolean canEmitFor(AEKey what);

    void refreshNodeCraftingProvider(IGridNode node);

    void addGlobalCraftingProvider(ICraftingProvider provider);

    void removeGlobalCraftingProvider(ICraftingProvider provider);

    void refreshGlobalCraftingProvider(ICraftingProvider provider);

    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester, AEKey what,
            long amount, CalculationStrategy strategy);

    ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src);

    ImmutableSet<ICraftingCPU> getCpus();

    boolean isRequesting(AEKey what);

    long getRequestedAmount(AEKey what);

    boolean isRequestingAny();
}
