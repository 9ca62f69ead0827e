/*
 * Adds two kinds of batch dispatch to both listed block entity classes, and each class must also
 * implement NeoEcoBatchHost for the cast in chexsonsaeutils$host to work. The plain fast path asks
 * the host for its batch capacity for the context's pattern. When that capacity is positive, it
 * returns a Preparation whose callback pushes the batch into the host. The exact fast path is
 * handed whole to NeoEcoExactBatchPreparation. prepareBatch instead goes through
 * ECOFastPathFacade.prepare and wraps any result as a PreparedBatchImpl.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;
import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;

import git.chexson.chexsonsaeutils.blockentity.crafting.AbstractExtremeAssemblerHostBlockEntity;
import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatchDispatcher;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoBatchHost;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactBatchPreparation;
import git.chexson.chexsonsaeutils.integration.neoecoae.PreparedBatchImpl;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// 寄宿宿主和原 DP 机通过同一组 mixin 接入 NEO 的快路与 PreparedBatch 生命周期。
@Pseudo
@Mixin(value = {AbstractExtremeAssemblerHostBlockEntity.class, AEDirectProcessingMachineBlockEntity.class}, remap = false)
public abstract class ExtremeAssemblerNeoEcoBatchProviderMixin implements ECOFastPathDispatchProvider, PreparedBatchDispatcher {

    @Nullable
    public Preparation eco$prepareFastPath(ECOBatchDispatchContext context) {
        var host = chexsonsaeutils$host();
        var capacity = host.chexsonsaeutils$getNeoEcoBatchCapacity(context.pattern());

        // A capacity of zero or below produces null, so no Preparation is offered for this
        // dispatch.
        if (capacity <= 0) {
            return null;
        }

        // The callback captures the context's pattern, inputs, outputs, container items and job
        // id, and takes only craftCount from the batch it receives. The other two constructor
        // arguments are null and false.
        return new Preparation(
            capacity, null, false, batch -> host.chexsonsaeutils$pushNeoEcoBatch(
            context.pattern(),
            context.inputItems(),
            context.outputs(),
            context.containerItems(),
            context.craftingJobId(),
            batch.craftCount()
        )
        );
    }

    @Nullable
    public ExactPreparation eco$prepareExactFastPath(ECOBatchDispatchContext context, BigInteger requested) {
        // Receives the same host cast as the plain path, plus the requested count as a BigInteger,
        // and returns whatever that helper prepares, null included.
        return NeoEcoExactBatchPreparation.prepare(chexsonsaeutils$host(), context, requested);
    }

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
        // Computed from the per-craft inputs, so this is the power of one craft; the facade
        // receives it alongside the requested count.
        var singlePower = CraftingCpuHelper.calculatePatternPower(perCraftInputs);
        // Casts this instance to ICraftingProvider, so each target class must be a crafting
        // provider or this throws ClassCastException.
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
        // A null result from the facade is passed straight through, and the caller then gets no
        // batch.
        if (prepared == null) {
            return null;
        }

        return new PreparedBatchImpl(prepared);
    }

    // Throws ClassCastException if a target class does not implement NeoEcoBatchHost.
    private NeoEcoBatchHost chexsonsaeutils$host() {
        return (NeoEcoBatchHost) this;
    }
}
