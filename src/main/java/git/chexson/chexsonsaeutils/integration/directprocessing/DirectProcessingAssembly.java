/*
 * Builds the direct-processing machine recipe index from registries whose contents depend on which
 * optional mods are loaded. createMachineRecipeIndexBuilder combines a machine adapter registry, a
 * shape reader and a discovery flag from config. One stack converter registry is shared by the
 * reader and by every external shape support it wraps. The overloads that take a predicate decide
 * their contents from that predicate rather than from the live mod list. The public no-argument
 * converter method returns one lazily built, cached registry.
 */
package git.chexson.chexsonsaeutils.integration.directprocessing;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingExternalRecipeShapeRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingStackConverterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.GenericRecipeShapeReader;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineAdapterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeIndexBuilder;
import git.chexson.chexsonsaeutils.crafting.directprocessing.appmek.AppliedMekanisticsChemicalStackConverterImpl;
import git.chexson.chexsonsaeutils.crafting.directprocessing.extendedcrafting.ExtendedCraftingMachineRecipeTypeAdapter;
import git.chexson.chexsonsaeutils.crafting.directprocessing.extendedcrafting.ExtendedCraftingRecipeShapeSupport;
import git.chexson.chexsonsaeutils.crafting.directprocessing.mekanism.MekanismMachineRecipeTypeAdapter;
import git.chexson.chexsonsaeutils.crafting.directprocessing.mekanism.MekanismRecipeShapeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.neoforged.fml.ModList;

/**
 * 按已加载的 Mod 组装各 registry，Mod 专属类只在各 Holder 中引用.
 */
public final class DirectProcessingAssembly {
    private static final String MEKANISM_MOD_ID = "mekanism";
    private static final String EXTENDED_CRAFTING_MOD_ID = "extendedcrafting";
    private static final String APPLIED_MEKANISTICS_MOD_ID = "appmek";

    private DirectProcessingAssembly() {
    }

    public static MachineRecipeIndexBuilder createMachineRecipeIndexBuilder() {
        // The live mod list supplies the predicate used by the adapter and shape registries below.
        Predicate<String> modLoaded = ModList.get()::isLoaded;
        // This is the cached instance, so its mod check ran when it was first built, not at this
        // call.
        DirectProcessingStackConverterRegistry stackConverters = createStackConverters();
        return new MachineRecipeIndexBuilder(createMachineAdapterRegistry(modLoaded),
                new GenericRecipeShapeReader(
                        stackConverters,
                        createExternalRecipeShapeRegistry(modLoaded, stackConverters)),
                ChexsonsaeutilsCompatibilityConfig.AE_DIRECT_PROCESSING_MACHINE_GENERIC_DISCOVERY_ENABLED.get());
    }

    public static DirectProcessingStackConverterRegistry createStackConverters() {
        // Uses the holder idiom: the registry is built once, on the first call, and JVM class
        // initialisation guards concurrent first calls.
        return DefaultStackConvertersHolder.INSTANCE;
    }

    static DirectProcessingStackConverterRegistry createStackConverters(Predicate<String> modLoaded) {
        // Both mods are required for the chemical converter; with only one of them, or neither,
        // the builtin registry is returned.
        if (!modLoaded.test(MEKANISM_MOD_ID) || !modLoaded.test(APPLIED_MEKANISTICS_MOD_ID)) {
            return DirectProcessingStackConverterRegistry.builtins();
        }
        return new DirectProcessingStackConverterRegistry(
                List.of(AppliedMekanisticsHolder.createConverter()));
    }

    static MachineAdapterRegistry createMachineAdapterRegistry(Predicate<String> modLoaded) {
        // Adapters are added in a fixed order, Mekanism then Extended Crafting; with neither mod
        // loaded the registry gets an empty list.
        List<MachineAdapterRegistry.MachineRecipeAdapter> adapters = new ArrayList<>();
        if (modLoaded.test(MEKANISM_MOD_ID)) {
            adapters.add(MekanismHolder.createAdapter());
        }
        if (modLoaded.test(EXTENDED_CRAFTING_MOD_ID)) {
            adapters.add(ExtendedCraftingHolder.createAdapter());
        }
        return new MachineAdapterRegistry(adapters);
    }

    static DirectProcessingExternalRecipeShapeRegistry createExternalRecipeShapeRegistry(
            Predicate<String> modLoaded,
            DirectProcessingStackConverterRegistry stackConverters) {
        List<DirectProcessingExternalRecipeShapeRegistry.ExternalRecipeShapeSupport> supports =
                new ArrayList<>();
        // Mirrors the adapter checks and passes the shared converters, so shape supports convert
        // stacks the same way the reader does.
        if (modLoaded.test(MEKANISM_MOD_ID)) {
            supports.add(MekanismHolder.createShapeSupport(stackConverters));
        }
        if (modLoaded.test(EXTENDED_CRAFTING_MOD_ID)) {
            supports.add(ExtendedCraftingHolder.createShapeSupport(stackConverters));
        }
        return new DirectProcessingExternalRecipeShapeRegistry(supports);
    }

    private static final class DefaultStackConvertersHolder {
        private static final DirectProcessingStackConverterRegistry INSTANCE =
                createStackConverters(ModList.get()::isLoaded);
    }

    /**
     * Mod classes are resolved only when a guarded branch calls these holders, so an absent mod
     * does not cause NoClassDefFoundError.
     */
    private static final class MekanismHolder {
        private static MachineAdapterRegistry.MachineRecipeAdapter createAdapter() {
            return new MekanismMachineRecipeTypeAdapter();
        }

        private static DirectProcessingExternalRecipeShapeRegistry.ExternalRecipeShapeSupport
        createShapeSupport(DirectProcessingStackConverterRegistry stackConverters) {
            return new MekanismRecipeShapeSupport(stackConverters);
        }
    }

    private static final class ExtendedCraftingHolder {
        private static MachineAdapterRegistry.MachineRecipeAdapter createAdapter() {
            return new ExtendedCraftingMachineRecipeTypeAdapter();
        }

        private static DirectProcessingExternalRecipeShapeRegistry.ExternalRecipeShapeSupport
        createShapeSupport(DirectProcessingStackConverterRegistry stackConverters) {
            return new ExtendedCraftingRecipeShapeSupport(stackConverters);
        }
    }

    private static final class AppliedMekanisticsHolder {
        private static DirectProcessingStackConverterRegistry.StackConverter createConverter() {
            return new AppliedMekanisticsChemicalStackConverterImpl();
        }
    }
}
