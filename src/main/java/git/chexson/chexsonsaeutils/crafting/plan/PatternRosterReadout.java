package git.chexson.chexsonsaeutils.crafting.plan;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

/** A one-line readout of the patterns a plan runs and how often, for debug logs. */
public final class PatternRosterReadout {
    private PatternRosterReadout() {
    }

    /** The distinct patterns of a plan, in the plan's order, with their run counts. */
    public record Roster(int universe, List<Entry> entries) {
    }

    public record Entry(String pattern, long times) {
    }

    public static Roster universeAndTimes(ICraftingPlan plan) {
        List<Entry> entries = new ArrayList<>();
        plan.patternTimes().forEach((pattern, times) -> entries.add(new Entry(describe(pattern), times)));
        return new Roster(entries.size(), List.copyOf(entries));
    }

    /** For example {@code exit patterns=2 [stick<-oak_planks x4, oak_planks<-oak_log x2]}. */
    public static String formatLine(String label, Roster roster) {
        List<String> parts = new ArrayList<>(roster.entries().size());
        for (Entry entry : roster.entries()) {
            parts.add(entry.pattern() + " x" + entry.times());
        }
        return label + " patterns=" + roster.universe() + " [" + String.join(", ", parts) + "]";
    }

    private static String describe(IPatternDetails pattern) {
        List<String> outputs = new ArrayList<>();
        for (GenericStack output : pattern.getOutputs()) {
            outputs.add(output.what().toString());
        }
        List<String> inputs = new ArrayList<>();
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack[] candidates = input.getPossibleInputs();
            if (candidates.length > 0) {
                inputs.add(candidates[0].what().toString());
            }
        }
        return String.join("+", outputs) + "<-" + String.join("+", inputs);
    }
}
