// Stand-in for AE2's appeng.menu.me.crafting.CraftingPlanSummary: what the craft confirm screen shows of a plan.
// With ae2ct loaded it carries what ae2ct adds (the crafting tree of AE2's own plans, kept as the summary's job and
// written with it) and what this mod's AE2CraftingPlanSummaryJobGuardMixin adds before it is written. It also carries
// what the mod's CraftingPlanSummaryProvenanceMixin adds (the plan's graph, exact bytes and planning provenance,
// written after AE2's own data) and CraftingPlanSummaryGraphMixin attaches to each summary made from a plan.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import ae2ct.RecipeHelper;

import git.chexson.chexsonsaeutils.crafting.solve.PartialPlanMissingSummary;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningProvenance;
import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanSummaryBytes;
import git.chexson.chexsonsaeutils.integration.ae2ct.Ae2ctJobBridge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class CraftingPlanSummary implements EnhancedCraftingPlanSummary {
    private final long usedBytes;
    private final boolean simulation;
    private final List<CraftingPlanSummaryEntry> entries;
    private @Nullable RecipeHelper job;
    private PlanGraph graph = PlanGraph.EMPTY;
    private long planningMillis = -1;
    private String solver = "";
    private @Nullable BigInteger exactBytes;

    public CraftingPlanSummary(long usedBytes, boolean simulation, List<CraftingPlanSummaryEntry> entries) {
        this.usedBytes = usedBytes;
        this.simulation = simulation;
        this.entries = entries;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public boolean isSimulation() {
        return simulation;
    }

    public List<CraftingPlanSummaryEntry> getEntries() {
        return entries;
    }

    public @Nullable RecipeHelper getJob() {
        return job;
    }

    public void setJob(@Nullable RecipeHelper job) {
        this.job = job;
    }

    @Override
    public PlanGraph chexsonsaeutils$graph() {
        return graph;
    }

    @Override
    public void chexsonsaeutils$setGraph(PlanGraph graph) {
        this.graph = graph;
    }

    @Override
    public @Nullable BigInteger chexsonsaeutils$exactBytes() {
        return exactBytes;
    }

    @Override
    public void chexsonsaeutils$setExactBytes(BigInteger bytes) {
        exactBytes = bytes;
    }

    @Override
    public long chexsonsaeutils$planningMillis() {
        return planningMillis;
    }

    @Override
    public String chexsonsaeutils$solver() {
        return solver;
    }

    @Override
    public void chexsonsaeutils$setProvenance(long millis, String solver) {
        planningMillis = millis;
        this.solver = solver == null ? "" : solver;
    }

    private static boolean ae2ct() {
        return ModList.get().isLoaded("ae2ct");
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        if (ae2ct()) Ae2ctJobBridge.fillEmptyJobWhenMissing(this);
        buffer.writeVarLong(usedBytes);
        buffer.writeBoolean(simulation);
        buffer.writeVarInt(entries.size());
        for (CraftingPlanSummaryEntry entry : entries) entry.write(buffer);
        if (ae2ct()) job.write(buffer);
        buffer.writeVarLong(planningMillis);
        buffer.writeUtf(solver);
        PlanSummaryBytes.write(buffer, exactBytes);
        graph.write(buffer);
    }

    public static CraftingPlanSummary read(RegistryFriendlyByteBuf buffer) {
        long bytes = buffer.readVarLong();
        boolean simulation = buffer.readBoolean();
        int count = buffer.readVarInt();
        List<CraftingPlanSummaryEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(CraftingPlanSummaryEntry.read(buffer));
        CraftingPlanSummary summary = new CraftingPlanSummary(bytes, simulation, entries);
        if (ae2ct()) summary.setJob(RecipeHelper.read(buffer));
        summary.chexsonsaeutils$setProvenance(buffer.readVarLong(), buffer.readUtf());
        summary.chexsonsaeutils$setExactBytes(PlanSummaryBytes.read(buffer));
        summary.chexsonsaeutils$setGraph(PlanGraph.read(buffer));
        return summary;
    }

    /** One entry per key the plan uses, emits, misses or crafts, sorted as the screen lists them. */
    public static CraftingPlanSummary fromJob(IGrid grid, IActionSource source, ICraftingPlan job) {
        KeyCounter crafted = new KeyCounter();
        job.patternTimes().forEach((pattern, times) -> {
            for (var output : pattern.getOutputs()) crafted.add(output.what(), output.amount() * times);
        });
        Set<AEKey> keys = new LinkedHashSet<>(job.usedItems().keySet());
        keys.addAll(job.missingItems().keySet());
        keys.addAll(crafted.keySet());
        keys.addAll(job.emittedItems().keySet());
        List<CraftingPlanSummaryEntry> entries = new ArrayList<>();
        for (AEKey key : keys) {
            entries.add(new CraftingPlanSummaryEntry(key, job.missingItems().get(key), job.usedItems().get(key),
                    crafted.get(key) + job.emittedItems().get(key)));
        }
        Collections.sort(entries);
        CraftingPlanSummary summary = new CraftingPlanSummary(job.bytes(), job.simulation(), List.copyOf(entries));
        if (ae2ct() && job instanceof CraftingPlan) {
            List<GenericStack> steps = new ArrayList<>();
            crafted.forEach(entry -> steps.add(new GenericStack(entry.getKey(), entry.getLongValue())));
            summary.setJob(new RecipeHelper(job.finalOutput(), steps));
        }
        summary = PartialPlanMissingSummary.revealDeclaredMissing(summary, job);
        PlanGraph.attach(summary, job);
        PlanSummaryBytes.attach(summary, job);
        var provenance = PlanningProvenance.peek(job);
        if (provenance != null) ((EnhancedCraftingPlanSummary) summary).chexsonsaeutils$setProvenance(provenance.millis(), provenance.solver());
        return summary;
    }
}
