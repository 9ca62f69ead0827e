// Stand-in for Useless Mod's com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity: here the
// advanced alloy furnace is the core of its own multiblock and serves the AE2 patterns encoded into it; a pushed
// pattern runs as one task that makes one firing's outputs. It carries what this mod's
// AdvancedAlloyFurnaceBatchHostMixin adds to it: folding many pushes into one scaled pattern.
package com.sorrowmist.useless.content.blockentities;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerProvider;
import com.sorrowmist.useless.content.blockentities.multiblock.MultiblockAlloyFurnaceCoreBlockEntity;

import git.chexson.chexsonsaeutils.integration.uselessmod.UselessFurnaceBatchHost;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessSmartDoublingFold;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AdvancedAlloyFurnaceBlockEntity extends MultiblockAlloyFurnaceCoreBlockEntity
        implements ICraftingProvider, AlloyFurnaceBigIntegerProvider, UselessFurnaceBatchHost {
    private final List<IPatternDetails> patterns = new ArrayList<>();

    public AdvancedAlloyFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(ICraftingProvider.class, this);
    }

    /** Encodes a pattern into the furnace's pattern slots. */
    public void addPattern(IPatternDetails pattern) {
        patterns.add(pattern);
        ICraftingProvider.requestUpdate(getMainNode());
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.copyOf(patterns);
    }

    @Override
    public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
        return start(() -> {
            for (GenericStack output : pattern.getOutputs()) store(output.what(), BigInteger.valueOf(output.amount()));
        });
    }

    @Override
    public boolean isBusy() {
        return isThrottled();
    }

    @Override
    public long chexsonsaeutils$maxFoldedPushExecutions(IPatternDetails pattern) {
        return UselessSmartDoublingFold.maxFoldedPushExecutions(pattern);
    }

    @Override
    public @Nullable IPatternDetails chexsonsaeutils$foldPushPattern(IPatternDetails pattern, long executions) {
        return UselessSmartDoublingFold.foldPushPattern(pattern, executions);
    }
}
