// Stand-in for AE2's appeng.menu.me.crafting.CraftingPlanSummary: what the craft confirm screen shows of a plan.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class CraftingPlanSummary {
    private final long usedBytes;
    private final boolean simulation;
    private final List<CraftingPlanSummaryEntry> entries;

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

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(usedBytes);
        buffer.writeBoolean(simulation);
        buffer.writeVarInt(entries.size());
        for (CraftingPlanSummaryEntry entry : entries) entry.write(buffer);
    }

    public static CraftingPlanSummary read(RegistryFriendlyByteBuf buffer) {
        long bytes = buffer.readVarLong();
        boolean simulation = buffer.readBoolean();
        int count = buffer.readVarInt();
        List<CraftingPlanSummaryEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(CraftingPlanSummaryEntry.read(buffer));
        return new CraftingPlanSummary(bytes, simulation, entries);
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
        return new CraftingPlanSummary(job.bytes(), job.simulation(), List.copyOf(entries));
    }
}
