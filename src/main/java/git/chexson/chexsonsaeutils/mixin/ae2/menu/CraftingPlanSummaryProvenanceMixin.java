/*
 * Stores planning metadata on each CraftingPlanSummary: the plan graph, the exact byte count, the
 * planning time and the solver name. write appends these four values after AE2's own data, and
 * read consumes them in the same order and puts them on the summary it returns. The setters are
 * called by the summary-building code and by read.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.menu.me.crafting.CraftingPlanSummary;

import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanSummaryBytes;

import java.math.BigInteger;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在确认 UI 描述符上挂载规划元数据。
 */
@Mixin(value = CraftingPlanSummary.class, remap = false)
public abstract class CraftingPlanSummaryProvenanceMixin
        implements EnhancedCraftingPlanSummary {
    @Override
    public PlanGraph chexsonsaeutils$graph() {
        return chexsonsaeutils$graph;
    }

    @Override
    public void chexsonsaeutils$setGraph(PlanGraph value) {
        chexsonsaeutils$graph = value;
    }

    /**
     * Starts as PlanGraph.EMPTY, so write can always call write on it even when no graph was
     * attached.
     */
    @Unique
    private PlanGraph chexsonsaeutils$graph = PlanGraph.EMPTY;

    /**
     * -1 marks a summary that never received provenance.
     */
    @Unique
    private long chexsonsaeutils$planningMillis = -1;

    @Unique
    private String chexsonsaeutils$solver = "";

    /**
     * Stays null until chexsonsaeutils$setExactBytes is called; that value goes to
     * PlanSummaryBytes.write as is.
     */
    @Unique
    private BigInteger chexsonsaeutils$exactBytes;

    @Override
    public BigInteger chexsonsaeutils$exactBytes() {
        return chexsonsaeutils$exactBytes;
    }

    @Override
    public void chexsonsaeutils$setExactBytes(BigInteger value) {
        chexsonsaeutils$exactBytes = value;
    }

    @Override
    public long chexsonsaeutils$planningMillis() {
        return chexsonsaeutils$planningMillis;
    }

    @Override
    public String chexsonsaeutils$solver() {
        return chexsonsaeutils$solver;
    }

    /**
     * A null solver is stored as "", so the writeUtf call in write always gets a string.
     */
    @Override
    public void chexsonsaeutils$setProvenance(
            long millis,
            String solver) {
        chexsonsaeutils$planningMillis = millis;
        chexsonsaeutils$solver = solver == null ? "" : solver;
    }

    /**
     * Runs at TAIL, so the four values come after everything AE2 writes; their order here (millis,
     * solver, bytes, graph) must match the read below.
     */
    @Inject(
            method = "write",
            at = @At("TAIL"),
            remap = false)
    private void chexsonsaeutils$writeProvenance(
            RegistryFriendlyByteBuf buffer,
            CallbackInfo callback) {
        buffer.writeVarLong(chexsonsaeutils$planningMillis);
        buffer.writeUtf(chexsonsaeutils$solver);
        PlanSummaryBytes.write(buffer, chexsonsaeutils$exactBytes);
        chexsonsaeutils$graph.write(buffer);
    }

    /**
     * Runs at RETURN, after AE2's read has consumed its own data, so the buffer is positioned at
     * the appended values.
     */
    @Inject(
            method = "read",
            at = @At("RETURN"),
            remap = false)
    private static void chexsonsaeutils$readProvenance(
            RegistryFriendlyByteBuf buffer,
            CallbackInfoReturnable<CraftingPlanSummary> callback) {
        // All four values are read even when the summary is not enhanced, so the buffer is
        // consumed the same way in every case.
        var millis = buffer.readVarLong();
        var solver = buffer.readUtf();
        var exactBytes = PlanSummaryBytes.read(buffer);
        var graph = PlanGraph.read(buffer);
        if (callback.getReturnValue() instanceof EnhancedCraftingPlanSummary enhanced) {
            enhanced.chexsonsaeutils$setProvenance(millis, solver);
            enhanced.chexsonsaeutils$setExactBytes(exactBytes);
            enhanced.chexsonsaeutils$setGraph(graph);
        }
    }
}
