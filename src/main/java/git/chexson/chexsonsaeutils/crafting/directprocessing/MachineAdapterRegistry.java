package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * The explicit adapters of the loaded mods, asked in order.
 */
public final class MachineAdapterRegistry {
    private final List<MachineRecipeAdapter> adapters;

    public MachineAdapterRegistry(List<MachineRecipeAdapter> adapters) {
        this.adapters = List.copyOf(adapters);
    }

    /**
     * Every adapter's candidates for the machine, in adapter order.
     */
    public List<RecipeTypeCandidate> resolveCandidates(MachineIdentity identity) {
        List<RecipeTypeCandidate> candidates = new ArrayList<>();
        for (MachineRecipeAdapter adapter : adapters) {
            candidates.addAll(adapter.resolveCandidates(identity));
        }
        return List.copyOf(candidates);
    }

    /**
     * Knows the recipe types of one mod's machines.
     */
    public interface MachineRecipeAdapter {
        List<RecipeTypeCandidate> resolveCandidates(MachineIdentity identity);
    }
}
