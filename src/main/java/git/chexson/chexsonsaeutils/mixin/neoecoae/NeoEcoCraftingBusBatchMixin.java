/*
 * Makes the crafting pattern bus a PreparedBatchDispatcher. It works out the pattern power for one
 * craft, then passes that value to ECOFastPathFacade.prepare together with the pattern, the
 * per-craft inputs, outputs and remainders, the inventory, the requested count, the energy
 * service, the level and the job id. The bus itself, cast to ICraftingProvider, is given as the
 * provider. Any result is wrapped in a PreparedBatchImpl, the same steps as prepareBatch in the
 * extreme assembler mixin.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;
import cn.dancingsnow.neoecoae.blocks.entity.crafting.ECOCraftingPatternBusBlockEntity;

import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatchDispatcher;
import git.chexson.chexsonsaeutils.integration.neoecoae.PreparedBatchImpl;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(value = ECOCraftingPatternBusBlockEntity.class, remap = false)
public abstract class NeoEcoCraftingBusBatchMixin implements PreparedBatchDispatcher {

    @Override
    @Nullable
    public PreparedBatch prepareBatch(
        IPatternDetails pattern,
        KeyCounter[] perCraftInputs,
        KeyCounter perCraftOutputs,
        KeyCounter perCraftRemainders,
        ListCraftingInventory inventory,
        long requested,
        IEnergyService energyService,
        Level level,
        UUID craftingJobId
    ) {
        // Derived only from perCraftInputs, so this is the power of a single craft, not of the
        // requested total.
        var singlePower = CraftingCpuHelper.calculatePatternPower(perCraftInputs);
        var prepared = ECOFastPathFacade.prepare(
            (appeng.api.networking.crafting.ICraftingProvider) this,
            pattern,
            perCraftInputs,
            perCraftOutputs,
            perCraftRemainders,
            inventory,
            requested,
            singlePower,
            energyService,
            level,
            craftingJobId
        );

        // A null result stays null; any other result is wrapped so callers see only the
        // PreparedBatch interface.
        return prepared == null ? null : new PreparedBatchImpl(prepared);
    }
}
