// Stand-in for AE2's appeng.menu.me.crafting.CraftingPlanSummary: what the craft confirm screen shows of a plan.
// With ae2ct loaded it carries what ae2ct adds (the crafting tree of AE2's own plans, kept as the summary's job and
// written with it) and what this mod's AE2CraftingPlanSummaryJobGuardMixin adds before it is written.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import ae2ct.RecipeHelper;

import git.chexson.chexsonsaeutils.integration.ae2ct.Ae2ctJobBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class CraftingPlanSummary {
    private final long usedBytes;
    private final boolean simulation;
    private final List<CraftingPlanSummaryEntry> entries;
    private @Nullable RecipeHelper job;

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
    }

    public static CraftingPlanSummary read(RegistryFriendlyByteBuf buffer) {
        long bytes = buffer.readVarLong();
        boolean simulation = buffer.readBoolean();
        int count = buffer.readVarInt();
        List<CraftingPlanSummaryEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(CraftingPlanSummaryEntry.read(buffer));
        CraftingPlanSummary summary = new CraftingPlanSummary(bytes, simulation, entries);
        if (ae2ct()) summary.setJob(RecipeHelper.read(buffer));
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
        return summary;
    }
}
