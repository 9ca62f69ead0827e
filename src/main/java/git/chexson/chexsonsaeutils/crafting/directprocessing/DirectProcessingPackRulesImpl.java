/*
 * Holds a frozen snapshot of builder settings and answers rule queries against it, serializing the
 * snapshot back to JSON for fromJson. allowsImport builds on allowsType, which builds on
 * allowsMachine. The replacement flag both restricts allowsType and blocks
 * allowsAutomaticDiscovery. A machine is matched through the shared helper on either its item id
 * or its block id.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

public final class DirectProcessingPackRulesImpl implements DirectProcessingPackRules {
    private final Set<ResourceLocation> disabledMachines;
    private final Set<ResourceLocation> disabledTypes;
    private final Set<ResourceLocation> blockedImportMachines;
    private final Set<ResourceLocation> blockedImportTypes;
    private final Set<ResourceLocation> noAutomaticMachines;
    private final Set<ResourceLocation> replacementMachines;
    private final Set<ResourceLocation> customMarkers;
    private final Map<ResourceLocation, List<ResourceLocation>> machineTypes;
    private final Set<ResourceLocation> importWhitelist;
    private final boolean automaticDiscovery;
    private final boolean jeiImport;
    private final boolean hasImportWhitelist;

    DirectProcessingPackRulesImpl(DirectProcessingPackRulesBuilder builder) {
        // Set.copyOf returns sets with unspecified iteration order, so the builder's insertion
        // order is not kept in these sets or in toJson output. The per-machine type lists do keep
        // their order.
        this.disabledMachines = Set.copyOf(builder.disabledMachines);
        this.disabledTypes = Set.copyOf(builder.disabledTypes);
        this.blockedImportMachines = Set.copyOf(builder.blockedImportMachines);
        this.blockedImportTypes = Set.copyOf(builder.blockedImportTypes);
        this.noAutomaticMachines = Set.copyOf(builder.noAutomaticMachines);
        this.replacementMachines = Set.copyOf(builder.replacementMachines);
        this.customMarkers = Set.copyOf(builder.customMarkers);
        this.machineTypes = builder.machineTypes.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue())));
        this.importWhitelist = Set.copyOf(builder.importWhitelist);
        this.automaticDiscovery = builder.automaticDiscovery;
        this.jeiImport = builder.jeiImport;
        this.hasImportWhitelist = builder.hasImportWhitelist;
    }

    /**
     * A null machine matches nothing, and a missing block id is simply not checked.
     */
    private static boolean matches(Set<ResourceLocation> ids, MachineIdentity machine) {
        return machine != null && (ids.contains(machine.machineItemId()) || machine.blockId() != null && ids.contains(machine.blockId()));
    }

    @Override
    public boolean allowsMachine(MachineIdentity machine) {
        return machine != null && !matches(disabledMachines, machine);
    }

    @Override
    public boolean allowsType(MachineIdentity machine, ResourceLocation type) {
        // Once a machine is allowed and the type is not disabled, the direct-processing type
        // always passes. Other types pass unless the machine replaces its types, in which case
        // only its added types count. For example, with replacement set and added [a], type b is
        // refused and a is allowed.
        return allowsMachine(machine) && type != null && !disabledTypes.contains(type)
            && (type.equals(DirectProcessingPackRecipe.TYPE_ID) || !replacesTypes(machine) || addedTypes(machine).contains(type));
    }

    @Override
    public boolean allowsImport(MachineIdentity machine, ResourceLocation type) {
        // Import is never allowed for the direct-processing type itself. Every other type must
        // pass allowsType, the global import switch, both block lists, and the whitelist if one is
        // active.
        return !DirectProcessingPackRecipe.TYPE_ID.equals(type) && jeiImport && allowsType(machine, type)
            && !matches(blockedImportMachines, machine) && !blockedImportTypes.contains(type)
            && (!hasImportWhitelist || importWhitelist.contains(type));
    }

    @Override
    public boolean allowsAutomaticDiscovery(MachineIdentity machine) {
        // Machines whose types are replaced are excluded from discovery, as are machines listed
        // individually and every machine when discovery is switched off globally.
        return automaticDiscovery && allowsMachine(machine) && !replacesTypes(machine) && !matches(noAutomaticMachines, machine);
    }

    @Override
    public List<ResourceLocation> addedTypes(MachineIdentity machine) {
        if (machine == null) {
            return List.of();
        }
        LinkedHashSet<ResourceLocation> types = new LinkedHashSet<>();
        // Types keyed by the item id come first, then those keyed by the block id, with duplicates
        // between the two removed.
        types.addAll(machineTypes.getOrDefault(machine.machineItemId(), List.of()));
        if (machine.blockId() != null) {
            types.addAll(machineTypes.getOrDefault(machine.blockId(), List.of()));
        }
        return List.copyOf(types);
    }

    @Override
    public boolean replacesTypes(MachineIdentity machine) {
        return matches(replacementMachines, machine);
    }

    @Override
    public boolean isCustomMarker(ResourceLocation itemId) {
        return customMarkers.contains(itemId);
    }

    @Override
    public String toJson() {
        // Writes every key that fromJson requires, and machine_types holds one array per machine
        // id, so the output can be read back to equal rules.
        JsonObject root = new JsonObject();
        writeIds(root, "disabled_machines", disabledMachines);
        writeIds(root, "disabled_types", disabledTypes);
        writeIds(root, "blocked_import_machines", blockedImportMachines);
        writeIds(root, "blocked_import_types", blockedImportTypes);
        writeIds(root, "no_automatic_machines", noAutomaticMachines);
        writeIds(root, "replacement_machines", replacementMachines);
        writeIds(root, "custom_markers", customMarkers);
        writeIds(root, "import_whitelist", importWhitelist);
        root.addProperty("automatic_discovery", automaticDiscovery);
        root.addProperty("jei_import", jeiImport);
        root.addProperty("has_import_whitelist", hasImportWhitelist);
        JsonObject types = new JsonObject();
        for (Map.Entry<ResourceLocation, List<ResourceLocation>> entry : machineTypes.entrySet()) {
            writeIds(types, entry.getKey().toString(), entry.getValue());
        }
        root.add("machine_types", types);
        return root.toString();
    }

    private static void writeIds(JsonObject root, String key, Collection<ResourceLocation> ids) {
        JsonArray array = new JsonArray();
        for (ResourceLocation id : ids) {
            array.add(id.toString());
        }
        root.add(key, array);
    }
}
