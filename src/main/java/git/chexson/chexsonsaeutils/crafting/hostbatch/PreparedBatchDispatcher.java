/*
 * Hands a pattern to a dispatcher together with input holders, available and emitted counters, a
 * crafting inventory, a child job id, energy, level and owner, and gets back one prepared batch.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface PreparedBatchDispatcher {
    /**
     * A null return means no batch was prepared, so callers must be ready for it.
     */
    @Nullable
    PreparedBatch prepareBatch(IPatternDetails pattern, KeyCounter[] inputHolder,
            KeyCounter availableItems, KeyCounter emittedItems,
            ListCraftingInventory craftingInventory, long childJobId, IEnergyService energyService, Level level, UUID inventoryOwner);
}
