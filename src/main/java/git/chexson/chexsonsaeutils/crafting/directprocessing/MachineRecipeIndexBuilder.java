/*
 * Builds one machine's recipe index in two phases. First it collects a per-type plan in insertion
 * order: adapter candidates, then types added by pack rules, then enabled imports for this
 * machine, then generically discovered types. Types that are already present are kept, except that
 * an import rewrites the plan's source, ticks, hints and key types. In the second phase, each plan
 * that the pack rules allow is scanned against every server recipe of its type. Pack recipes that
 * support the machine are read separately. The machine's status and reason are then derived from
 * the sources of the resulting entries and from whether any plan exists at all.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the recipe index of one bound machine. Its recipe types come from the explicit adapters, the types pack
 * rules add, the types imported from JEI and, with generic discovery on, every type whose recipes name the machine
 * as their workstation; pack recipes that list the machine join them. Pack rules drop disabled machines and types.
 * Each readable recipe becomes an entry with its shape and signatures; an imported type with signature hints keeps
 * only the hinted variants, and hints no server recipe matches become entries of their own.
 */
public final class MachineRecipeIndexBuilder {
    /**
     * These ticks apply to pack recipes, to types added by pack rules and to generically
     * discovered types. A cooking recipe whose type is not imported uses its own cooking time
     * instead.
     */
    public static final int DEFAULT_TICKS = 200;

    private final MachineAdapterRegistry adapters;
    private final GenericRecipeShapeReader shapeReader;
    /**
     * Generic discovery runs only when both this flag and the pack rule for the machine allow it.
     */
    private final boolean genericDiscoveryEnabled;

    public MachineRecipeIndexBuilder(MachineAdapterRegistry adapters, GenericRecipeShapeReader shapeReader, boolean genericDiscoveryEnabled) {
        this.adapters = adapters;
        this.shapeReader = shapeReader;
        this.genericDiscoveryEnabled = genericDiscoveryEnabled;
    }

    public Index build(MachineIdentity machine, RecipeManager recipes, HolderLookup.Provider registries,
            DirectProcessingPackRules rules, List<MachineRecipeConfigImportRequest> imports) {
        // A disabled machine gets no entries, so supported() on its index is false.
        if (!rules.allowsMachine(machine)) {
            return new Index(machine, MachineSupportStatus.UNSUPPORTED_UNREADABLE, MachineSupportReasonCode.PACK_RULE_DISABLED, List.of());
        }
        // The plan map keeps insertion order, so entries of adapter types come before entries of
        // types added by rules, imports or discovery.
        Map<ResourceLocation, TypePlan> plans = plans(machine, recipes, registries, rules, imports);
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<ResourceLocation, TypePlan> plan : plans.entrySet()) {
            TypePlan type = plan.getValue();
            // Pack recipes name their machines themselves and are read below; imported types also need import allowed.
            boolean allowed = !plan.getKey().equals(DirectProcessingPackRecipe.TYPE_ID)
                    && (type.hints == null ? rules.allowsType(machine, plan.getKey()) : rules.allowsImport(machine, plan.getKey()));
            if (allowed) {
                addType(entries, machine, plan.getKey(), type, recipes, registries);
            }
        }
        // Pack recipes are not read through a plan: each one has to list the machine itself, and
        // it always runs for DEFAULT_TICKS.
        if (rules.allowsType(machine, DirectProcessingPackRecipe.TYPE_ID)) {
            for (RecipeHolder<?> holder : recipes.getRecipes()) {
                if (holder.value() instanceof DirectProcessingPackRecipe pack && pack.supports(machine)) {
                    RecipeShape shape = shapeReader.read(pack, registries);
                    List<RecipeSignature> signatures = signatures(pack, shape, machine);
                    // A null shape already yields no signatures; both checks together keep out
                    // recipes that could not be read.
                    if (shape != null && !signatures.isEmpty()) {
                        entries.add(new Entry(holder.id(), DirectProcessingPackRecipe.TYPE_ID, MachineRecipeCandidateSource.CONFIG_MAPPING,
                                DEFAULT_TICKS, shape, signatures));
                    }
                }
            }
        }
        return new Index(machine, status(entries, plans), reason(entries, plans), List.copyOf(entries));
    }

    private Map<ResourceLocation, TypePlan> plans(MachineIdentity machine, RecipeManager recipes, HolderLookup.Provider registries,
            DirectProcessingPackRules rules, List<MachineRecipeConfigImportRequest> imports) {
        Map<ResourceLocation, TypePlan> plans = new LinkedHashMap<>();
        for (RecipeTypeCandidate candidate : adapters.resolveCandidates(machine)) {
            // putIfAbsent keeps the first candidate for a type id, so a later adapter cannot
            // override an earlier one.
            plans.putIfAbsent(candidate.typeId(), new TypePlan(candidate.type(), candidate.source(), candidate.defaultTicks()));
        }
        for (ResourceLocation typeId : rules.addedTypes(machine)) {
            // If the id is not a registered recipe type, the plan's type can be null, and addType
            // then reads no server recipes for it.
            plans.putIfAbsent(typeId, new TypePlan(BuiltInRegistries.RECIPE_TYPE.get(typeId), MachineRecipeCandidateSource.CONFIG_MAPPING, DEFAULT_TICKS));
        }
        for (MachineRecipeConfigImportRequest request : imports) {
            // Disabled requests and requests for other machine items contribute nothing.
            if (!request.enabled() || !request.machineItemId().equals(machine.machineItemId())) {
                continue;
            }
            // A malformed hint string throws an IllegalArgumentException out of build, because
            // nothing here catches it.
            List<RecipeSignature> hints = MachineRecipeImportedSignature.parseJson(registries, request.signatureHintsJson()).stream()
                    .map(MachineRecipeImportedSignature::signature).toList();
            for (ResourceLocation typeId : request.recipeTypeIds()) {
                // An import on a type that is already planned, even one found by an adapter,
                // updates that plan. Hints from several requests accumulate on it.
                TypePlan plan = plans.computeIfAbsent(typeId, id -> new TypePlan(BuiltInRegistries.RECIPE_TYPE.get(id),
                        MachineRecipeCandidateSource.CONFIG_MAPPING, request.defaultTicks()));
                plan.imported(request, hints);
            }
        }
        if (genericDiscoveryEnabled && rules.allowsAutomaticDiscovery(machine)) {
            for (RecipeHolder<?> holder : recipes.getRecipes()) {
                RecipeType<?> type = holder.value().getType();
                ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(type);
                // A recipe counts as this machine's when its toast symbol is the machine's item,
                // and only types that are not yet planned are added. Unregistered types have a
                // null key and are skipped.
                if (typeId != null && !plans.containsKey(typeId)
                        && machine.machineItemId().equals(BuiltInRegistries.ITEM.getKey(holder.value().getToastSymbol().getItem()))) {
                    plans.put(typeId, new TypePlan(type, MachineRecipeCandidateSource.GENERIC_RECIPE_TYPE, DEFAULT_TICKS));
                }
            }
        }
        return plans;
    }

    private void addType(List<Entry> entries, MachineIdentity machine, ResourceLocation typeId, TypePlan plan,
            RecipeManager recipes, HolderLookup.Provider registries) {
        // This mutable copy shrinks as server recipes match hints; whatever remains becomes
        // synthetic entries below.
        List<RecipeSignature> unmatchedHints = plan.hints == null ? List.of() : new ArrayList<>(plan.hints);
        for (RecipeHolder<?> holder : recipes.getRecipes()) {
            // Types are compared by identity. A null type skips every recipe, but its hints still
            // pass to the loop below.
            if (plan.type == null || holder.value().getType() != plan.type) {
                continue;
            }
            RecipeShape shape = shapeReader.read(holder.value(), registries);
            List<RecipeSignature> signatures = signatures(holder.value(), shape, machine).stream().filter(plan::accepts).toList();
            // An import without hints (an empty list that is not null) keeps every accepted
            // signature. Only a non-empty hint list narrows them.
            if (plan.hints != null && !plan.hints.isEmpty()) {
                signatures = signatures.stream().filter(signature -> plan.hints.stream().anyMatch(signature::sameShape)).toList();
                // The copy into matched exists because the lambda below needs an effectively final
                // variable.
                List<RecipeSignature> matched = signatures;
                // A hint counts as matched once any kept signature has the same shape, whichever
                // recipe that signature came from.
                unmatchedHints.removeIf(hint -> matched.stream().anyMatch(hint::sameShape));
            }
            if (shape != null && !signatures.isEmpty()) {
                // Imported types always use the import's ticks, even for cooking recipes.
                int ticks = plan.hints == null && holder.value() instanceof AbstractCookingRecipe cooking ? cooking.getCookingTime() : plan.ticks;
                entries.add(new Entry(holder.id(), typeId, plan.source, ticks, shape, signatures));
            }
        }
        // The index counts every leftover hint, including ones the key types reject. For example,
        // hint 2 of mekanism:crushing gets the id mekanism:crushing/imported/2, and ids can skip
        // numbers.
        for (int i = 0; i < unmatchedHints.size(); i++) {
            RecipeSignature hint = unmatchedHints.get(i);
            if (plan.accepts(hint)) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(typeId.getNamespace(), typeId.getPath() + "/imported/" + i);
                entries.add(new Entry(id, typeId, plan.source, plan.ticks, RecipeShape.of(hint), List.of(hint)));
            }
        }
    }

    /**
     * Pack recipes supply their own signatures; every other recipe expands its shape into one
     * signature per combination of options, tagged with this machine.
     */
    private static List<RecipeSignature> signatures(Recipe<?> recipe, @Nullable RecipeShape shape, MachineIdentity machine) {
        if (shape == null) {
            return List.of();
        }
        try {
            return List.copyOf(recipe instanceof DirectProcessingPackRecipe pack ? pack.signatures() : shape.signatures(machine));
        } catch (IllegalArgumentException unreadable) {
            // Too many input combinations, or an input with no usable stack: the recipe is left out.
            return List.of();
        }
    }

    /**
     * Sources are ranked explicit adapter, then config mapping, then generic, so one explicit
     * entry is enough for SUPPORTED_EXPLICIT. Pack recipe entries count as config mapping.
     */
    private static MachineSupportStatus status(List<Entry> entries, Map<ResourceLocation, TypePlan> plans) {
        Set<MachineRecipeCandidateSource> sources = new LinkedHashSet<>();
        entries.forEach(entry -> sources.add(entry.source()));
        if (sources.contains(MachineRecipeCandidateSource.EXPLICIT_ADAPTER)) {
            return MachineSupportStatus.SUPPORTED_EXPLICIT;
        }
        if (sources.contains(MachineRecipeCandidateSource.CONFIG_MAPPING)) {
            return MachineSupportStatus.SUPPORTED_CONFIG;
        }
        if (sources.contains(MachineRecipeCandidateSource.GENERIC_RECIPE_TYPE)) {
            return MachineSupportStatus.SUPPORTED_GENERIC;
        }
        // With no entries, having no plan means the machine needs a mapping, while having plans
        // means the identified types could not be read.
        return plans.isEmpty() ? MachineSupportStatus.NEEDS_CONFIG_MAPPING : MachineSupportStatus.UNSUPPORTED_UNREADABLE;
    }

    private static MachineSupportReasonCode reason(List<Entry> entries, Map<ResourceLocation, TypePlan> plans) {
        if (!entries.isEmpty()) {
            // The reason is NONE when any entry comes from a non-generic source. Only an index
            // built entirely from generic discovery reports NON_EXPLICIT_ADAPTER.
            return entries.stream().anyMatch(entry -> entry.source() != MachineRecipeCandidateSource.GENERIC_RECIPE_TYPE)
                    ? MachineSupportReasonCode.NONE : MachineSupportReasonCode.NON_EXPLICIT_ADAPTER;
        }
        return plans.isEmpty() ? MachineSupportReasonCode.MAPPING_MISSING : MachineSupportReasonCode.IDENTIFIED_RECIPE_TYPE_UNREADABLE;
    }

    /**
     * One recipe type of the machine: the type when the server knows it, where it was found, its ticks and, once
     * imported, the signature hints and key types of the import.
     */
    private static final class TypePlan {
        @Nullable
        private final RecipeType<?> type;
        /**
         * Source and ticks are not final because an import overwrites them after the plan has been
         * created.
         */
        private MachineRecipeCandidateSource source;
        private int ticks;
        /**
         * A null value means the type was never imported. This selects allowsType over
         * allowsImport, and recipe cooking time over plan ticks.
         */
        @Nullable
        private List<RecipeSignature> hints;
        /**
         * Each import replaces the key types instead of merging them, so the last matching request
         * decides them.
         */
        private Set<ResourceLocation> keyTypes = Set.of();

        private TypePlan(@Nullable RecipeType<?> type, MachineRecipeCandidateSource source, int ticks) {
            this.type = type;
            this.source = source;
            this.ticks = ticks;
        }

        private void imported(MachineRecipeConfigImportRequest request, List<RecipeSignature> requestHints) {
            source = MachineRecipeCandidateSource.CONFIG_MAPPING;
            // Ticks are clamped to at least 1; for example, a request with 0 ticks gets 1, which
            // overrides the unclamped value set by computeIfAbsent.
            ticks = Math.max(1, request.defaultTicks());
            List<RecipeSignature> merged = new ArrayList<>(hints == null ? List.of() : hints);
            // Hints whose shape equals one already held, or one added earlier from the same
            // request, are dropped, so every shape appears once.
            requestHints.stream().filter(hint -> merged.stream().noneMatch(hint::sameShape)).forEach(merged::add);
            hints = merged;
            keyTypes = Set.copyOf(request.keyTypes());
        }

        // An import's key types limit its signatures; none listed, or no import, limits nothing.
        private boolean accepts(RecipeSignature signature) {
            if (keyTypes.isEmpty()) {
                return true;
            }
            List<AEKey> keys = new ArrayList<>(signature.inputs().stream().map(RecipeSignatureInput::key).toList());
            signature.outputs().stream().map(GenericStack::what).forEach(keys::add);
            // Every input and output key must have a listed type. A single output of an unlisted
            // key type rejects the whole signature.
            return keys.stream().allMatch(key -> keyTypes.contains(key.getType().getId()));
        }
    }

    /**
     * One indexed recipe: its id, its type, where the type was found, the ticks one execution takes, its shape and the
     * signatures the machine runs it as.
     */
    public record Entry(ResourceLocation recipeId, ResourceLocation typeId, MachineRecipeCandidateSource source, int ticks,
            RecipeShape shape, List<RecipeSignature> signatures) {
    }

    /**
     * A machine's index: how it is supported, why not when it is not, and its entries.
     */
    public record Index(MachineIdentity machine, MachineSupportStatus status, MachineSupportReasonCode reason, List<Entry> entries) {
        /**
         * Support depends only on whether entries exist, not on the status.
         */
        public boolean supported() {
            return !entries.isEmpty();
        }
    }
}
