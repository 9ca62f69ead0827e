// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.blocks.entity.crafting.ECOCraftingPatternBusBlockEntity: the
// pattern bus of an ECO crafting system, a crafting provider for the patterns put into it. The system's workers are
// not modelled: a pushed batch's outputs go into the grid's storage at once. It carries what this mod's
// NeoEcoCraftingBusBatchMixin adds to it: preparing fast-path batches through NeoECOAE's facade.
package cn.dancingsnow.neoecoae.blocks.entity.crafting;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.crafting.execution.CraftingCpuHelper;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;

import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatch;
import git.chexson.chexsonsaeutils.crafting.hostbatch.PreparedBatchDispatcher;
import git.chexson.chexsonsaeutils.integration.neoecoae.PreparedBatchImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ECOCraftingPatternBusBlockEntity extends AENetworkedBlockEntity implements ICraftingProvider, PreparedBatchDispatcher {
    private final List<IPatternDetails> patterns = new ArrayList<>();

    public ECOCraftingPatternBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(ICraftingProvider.class, this);
    }

    public void addPattern(IPatternDetails pattern) {
        patterns.add(pattern);
        ICraftingProvider.requestUpdate(getMainNode());
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.copyOf(patterns);
    }

    /** The batch's firings are counted from its first input. */
    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
        IGrid grid = getMainNode().getGrid();
        if (grid == null || inputs.length == 0 || inputs[0].isEmpty()) return false;
        var input = pattern.getInputs()[0];
        long crafts = inputs[0].iterator().next().getLongValue() / (input.getPossibleInputs()[0].amount() * input.getMultiplier());
        for (GenericStack output : pattern.getOutputs()) {
            grid.getStorageService().getInventory().insert(output.what(), output.amount() * crafts, Actionable.MODULATE,
                    IActionSource.empty());
        }
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public @Nullable PreparedBatch prepareBatch(IPatternDetails pattern, KeyCounter[] perCraftInputs, KeyCounter perCraftOutputs,
            KeyCounter perCraftRemainders, ListCraftingInventory inventory, long requested, IEnergyService energyService,
            Level level, UUID craftingJobId) {
        var singlePower = CraftingCpuHelper.calculatePatternPower(perCraftInputs);
        var prepared = ECOFastPathFacade.prepare((ICraftingProvider) this, pattern, perCraftInputs, perCraftOutputs,
                perCraftRemainders, inventory, requested, singlePower, energyService, level, craftingJobId);
        return prepared == null ? null : new PreparedBatchImpl(prepared);
    }
}
