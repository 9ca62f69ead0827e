// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerApi: the furnaces of a
// grid that take BigInteger batches, and the pattern items whose patterns they take.
package com.sorrowmist.useless.api.crafting.bigint;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.core.AppEng;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class AlloyFurnaceBigIntegerApi {
    private AlloyFurnaceBigIntegerApi() {}

    public static List<AlloyFurnaceBigIntegerTarget> findTargets(@Nullable IGrid grid) {
        List<AlloyFurnaceBigIntegerTarget> targets = new ArrayList<>();
        if (grid != null) {
            for (IGridNode node : grid.getNodes()) {
                if (node.getOwner() instanceof AlloyFurnaceBigIntegerTarget target) targets.add(target);
            }
        }
        return targets;
    }

    /** Processing patterns only. */
    public static Set<ResourceLocation> acceptedPatternKinds() {
        return Set.of(AppEng.makeId("processing_pattern"));
    }
}
