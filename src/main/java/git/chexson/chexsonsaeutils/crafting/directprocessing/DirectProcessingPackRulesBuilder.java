/*
 * Collects direct-processing rule settings through chained setters or from JSON, then freezes them
 * into an immutable rules object. Fields are package-private so that fromJson can fill them
 * directly and the implementation constructor can copy them. Insertion-ordered sets and maps keep
 * ids in the order they were added.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class DirectProcessingPackRulesBuilder {
    final Set<ResourceLocation> disabledMachines = new LinkedHashSet<>();
    final Set<ResourceLocation> disabledTypes = new LinkedHashSet<>();
    final Set<ResourceLocation> blockedImportMachines = new LinkedHashSet<>();
    final Set<ResourceLocation> blockedImportTypes = new LinkedHashSet<>();
    final Set<ResourceLocation> noAutomaticMachines = new LinkedHashSet<>();
    final Set<ResourceLocation> replacementMachines = new LinkedHashSet<>();
    final Set<ResourceLocation> customMarkers = new LinkedHashSet<>();
    final Set<ResourceLocation> importWhitelist = new LinkedHashSet<>();
    final Map<ResourceLocation, List<ResourceLocation>> machineTypes = new LinkedHashMap<>();
    /**
     * By default discovery and import are both enabled and no import whitelist applies.
     */
    boolean automaticDiscovery = true;
    boolean jeiImport = true;
    boolean hasImportWhitelist;

    public DirectProcessingPackRulesBuilder disableMachine(ResourceLocation id) {
        disabledMachines.add(id);
        return this;
    }

    public DirectProcessingPackRulesBuilder disableType(ResourceLocation id) {
        disabledTypes.add(id);
        return this;
    }

    public DirectProcessingPackRulesBuilder disableImportMachine(ResourceLocation id) {
        blockedImportMachines.add(id);
        return this;
    }

    public DirectProcessingPackRulesBuilder disableImportType(ResourceLocation id) {
        blockedImportTypes.add(id);
        return this;
    }

    public DirectProcessingPackRulesBuilder automaticDiscovery(boolean enabled) {
        automaticDiscovery = enabled;
        return this;
    }

    public DirectProcessingPackRulesBuilder jeiImport(boolean enabled) {
        jeiImport = enabled;
        return this;
    }

    public DirectProcessingPackRulesBuilder disableAutomaticDiscovery(ResourceLocation machine) {
        noAutomaticMachines.add(machine);
        return this;
    }

    /**
     * Replaces any earlier whitelist instead of adding to it. Passing an empty list still turns
     * the whitelist on, so no type is allowed to import.
     */
    public DirectProcessingPackRulesBuilder importTypeWhitelist(List<ResourceLocation> types) {
        hasImportWhitelist = true;
        importWhitelist.clear();
        importWhitelist.addAll(types);
        return this;
    }

    public DirectProcessingPackRulesBuilder addMachineTypes(ResourceLocation machine, List<ResourceLocation> types) {
        // Merges the new types after the existing ones and removes duplicates. For example,
        // existing [x, y] plus [y, z] gives [x, y, z].
        LinkedHashSet<ResourceLocation> merged = new LinkedHashSet<>(machineTypes.getOrDefault(machine, List.of()));
        merged.addAll(types);
        machineTypes.put(machine, List.copyOf(merged));
        return this;
    }

    public DirectProcessingPackRulesBuilder replaceMachineTypes(ResourceLocation machine, List<ResourceLocation> types) {
        // Overwrites any types added earlier for this machine and marks the machine as one whose
        // types are replaced. A later addMachineTypes call appends to this list again.
        replacementMachines.add(machine);
        machineTypes.put(machine, List.copyOf(new LinkedHashSet<>(types)));
        return this;
    }

    public DirectProcessingPackRulesBuilder marker(ResourceLocation item, List<ResourceLocation> types) {
        // A marker item is recorded as a custom marker, and its types are merged the same way as
        // addMachineTypes.
        customMarkers.add(item);
        return addMachineTypes(item, types);
    }

    /**
     * Reads the shape that toJson writes. Every key has to be present, because each one is read
     * with get or getAsJsonArray without a default. Ids are parsed with ResourceLocation.parse, so
     * a malformed id fails the whole read.
     */
    public static DirectProcessingPackRulesBuilder fromJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        DirectProcessingPackRulesBuilder builder = new DirectProcessingPackRulesBuilder();
        readIds(root, "disabled_machines", builder.disabledMachines);
        readIds(root, "disabled_types", builder.disabledTypes);
        readIds(root, "blocked_import_machines", builder.blockedImportMachines);
        readIds(root, "blocked_import_types", builder.blockedImportTypes);
        readIds(root, "no_automatic_machines", builder.noAutomaticMachines);
        readIds(root, "replacement_machines", builder.replacementMachines);
        readIds(root, "custom_markers", builder.customMarkers);
        readIds(root, "import_whitelist", builder.importWhitelist);
        builder.automaticDiscovery = root.get("automatic_discovery").getAsBoolean();
        builder.jeiImport = root.get("jei_import").getAsBoolean();
        builder.hasImportWhitelist = root.get("has_import_whitelist").getAsBoolean();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("machine_types").entrySet()) {
            // Duplicate type ids within one machine's array are collapsed, and their first
            // occurrence order is kept.
            LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
            for (JsonElement value : entry.getValue().getAsJsonArray()) {
                ids.add(ResourceLocation.parse(value.getAsString()));
            }
            builder.machineTypes.put(ResourceLocation.parse(entry.getKey()), List.copyOf(ids));
        }
        return builder;
    }

    private static void readIds(JsonObject root, String key, Set<ResourceLocation> target) {
        for (JsonElement value : root.getAsJsonArray(key)) {
            target.add(ResourceLocation.parse(value.getAsString()));
        }
    }

    /**
     * The implementation copies every collection, so the builder can keep being changed or reused
     * without affecting rules that were already built.
     */
    public DirectProcessingPackRules build() {
        return new DirectProcessingPackRulesImpl(this);
    }
}
