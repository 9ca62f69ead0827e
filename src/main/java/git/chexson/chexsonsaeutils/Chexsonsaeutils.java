/*
 * Builds the mod when the loader constructs it: each registration class gets the mod bus, then
 * listeners go on the mod bus for setup, capabilities, network payloads and config events, and on
 * the game bus for commands, data-pack sync and server shutdown. Setup work that touches AE2's
 * global registries (cell handlers, pattern decoders, optional integrations) is queued during
 * common setup instead of running in the constructor. Both config events funnel into the same
 * reload of the planning order service, filtered by spec identity, so only the server config
 * triggers it.
 */
package git.chexson.chexsonsaeutils;

import appeng.api.AECapabilities;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.storage.StorageCells;

import git.chexson.chexsonsaeutils.bootstrap.controller.SelfPoweredControllerRegistration;
import git.chexson.chexsonsaeutils.bootstrap.mattermass.MatterMassPatternProviderMenuRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderBlockEntityRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderPartRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.RemotePreviewAssembly;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.NativeTerminalSubscriptions;
import git.chexson.chexsonsaeutils.cell.InfinityCellHandler;
import git.chexson.chexsonsaeutils.command.ChexsonsaeutilsCommand;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;
import git.chexson.chexsonsaeutils.config.PlanningServerConfig;
import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternDecoder;
import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternRegistration;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingRecipeRegistration;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeReloadTracker;
import git.chexson.chexsonsaeutils.crafting.mattermass.MatterMassPatternDecoder;
import git.chexson.chexsonsaeutils.crafting.mattermass.MatterMassPatternRegistration;
import git.chexson.chexsonsaeutils.integration.appflux.energy.AppFluxEnergyInjectorImpl;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoCraftingDisplay;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessBigIntegerCompat;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.modid.ModIds;
import git.chexson.chexsonsaeutils.network.ChexsonsaeutilsNetwork;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** The mod's entry point: attaches its registers, configs and listeners. */
@Mod(ModIds.MODID)
public final class Chexsonsaeutils {
    /**
     * The loader passes in the mod's own event bus and container; everything here only attaches
     * work, and the registered handlers run later as the loader posts its events.
     */
    public Chexsonsaeutils(IEventBus modEventBus, ModContainer modContainer) {
        ChexsonsaeutilsContent.register(modEventBus);
        SelfPoweredControllerRegistration.register(modEventBus);
        BigIntTerminalRegistration.register(modEventBus);
        DirectProcessingRecipeRegistration.register(modEventBus);
        MatterMassRegistration.register(modEventBus);
        MatterMassPatternRegistration.register(modEventBus);
        MatterMassPatternProviderMenuRegistration.register(modEventBus);
        CustomPatternRegistration.register(modEventBus);
        CustomPatternProviderRegistration.register(modEventBus);
        CustomPatternProviderBlockEntityRegistration.register(modEventBus);
        CustomPatternProviderPartRegistration.register(modEventBus);
        PatternTransmitterRegistration.register(modEventBus);
        // Mod-bus listeners are typed by their method's parameter, so each handler below receives
        // only its own event class.
        modEventBus.addListener(Chexsonsaeutils::commonSetup);
        modEventBus.addListener(Chexsonsaeutils::registerCapabilities);
        modEventBus.addListener(ChexsonsaeutilsNetwork::registerPayloadHandlers);
        // A second capability listener beside registerCapabilities; the transmitter's capabilities
        // are registered by its own registration class.
        modEventBus.addListener(PatternTransmitterRegistration::capabilities);

        // The COMMON spec holds the feature toggles, such as the parallel CPU switch read by its
        // block entity.
        modContainer.registerConfig(ModConfig.Type.COMMON, ChexsonsaeutilsCompatibilityConfig.SPEC);
        // A SERVER config is loaded per world when a server starts, which is when onConfigLoading
        // publishes the planning order.
        modContainer.registerConfig(ModConfig.Type.SERVER, PlanningServerConfig.SPEC);
        modEventBus.addListener(Chexsonsaeutils::onConfigLoading);
        modEventBus.addListener(Chexsonsaeutils::onConfigReloading);
        // Commands, data-pack sync and shutdown are game events, so they go on NeoForge's game bus
        // and not the mod bus.
        NeoForge.EVENT_BUS.addListener(Chexsonsaeutils::registerCommands);
        NeoForge.EVENT_BUS.addListener(Chexsonsaeutils::onDatapackSync);
        // The event class is passed explicitly because a lambda's parameter type can't be resolved
        // from it, unlike the method references around it.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> RemotePreviewAssembly.stop());
        NeoForge.EVENT_BUS.addListener(RemotePreviewAssembly::closed);
    }

    /**
     * enqueueWork runs the block on the main thread after the parallel setup phase, so these
     * global registrations don't run concurrently with other mods' setup.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            StorageCells.addCellHandler(new InfinityCellHandler());
            ChexsonsaeutilsContent.bootstrap();
            SelfPoweredControllerRegistration.bootstrap();
            BigIntTerminalRegistration.bootstrap();
            PatternTransmitterRegistration.bootstrap();
            NativeTerminalSubscriptions.register();
            // Each integration is called only when its mod is loaded, so the integration classes
            // are not touched when the mod is absent.
            if (ModList.get().isLoaded("useless_mod")) {
                UselessBigIntegerCompat.registerCpuAdapter();
            }
            if (ModList.get().isLoaded("neoecoae")) {
                NeoEcoCraftingDisplay.register();
            }
            if (ModList.get().isLoaded("appflux")) {
                // Registers both the block form and the part form of the custom pattern provider;
                // the registry holders can be read here because registration has finished by
                // common setup.
                AppFluxEnergyInjectorImpl.registerCard(CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_ITEM.get(),
                        CustomPatternProviderPartRegistration.CUSTOM_PATTERN_PROVIDER_PART_ITEM.get());
            }
            // Registers the decoders for the matter-mass and custom pattern kinds with AE2's
            // pattern decoder list.
            PatternDetailsHelper.registerDecoder(MatterMassPatternDecoder.INSTANCE);
            PatternDetailsHelper.registerDecoder(CustomPatternDecoder.INSTANCE);
        });
    }

    /**
     * The custom pattern provider block is the grid node host of all its sides; so is the extreme assembler, whose
     * pattern slots automation reaches through its item handler.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The lambda ignores its context and hands back the block entity itself, so every side of
        // the block exposes the same grid node host.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                CustomPatternProviderBlockEntityRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK_ENTITY.get(), (entity, context) -> entity);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, ChexsonsaeutilsContent.EXTREME_ASSEMBLER_BLOCK_ENTITY.get(),
                (assembler, side) -> assembler);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ChexsonsaeutilsContent.EXTREME_ASSEMBLER_BLOCK_ENTITY.get(),
                (assembler, side) -> assembler.getAutomationItemHandler());
    }

    /**
     * Fires each time the server builds its command tree, so the command is registered again on
     * every start or reload.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        ChexsonsaeutilsCommand.register(event.getDispatcher());
    }

    /** After a data-pack reload (no single joining player), machines rebuild their recipe indexes. */
    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // A sync aimed at one joining player carries a non-null player and is skipped, so only a
        // data-pack reload marks recipes as reloaded.
        if (event.getPlayer() == null) {
            MachineRecipeReloadTracker.markRecipeReloaded();
        }
    }

    /** The planning order service publishes the order of the server config as it loads. */
    private static void onConfigLoading(ModConfigEvent.Loading event) {
        // The spec is compared by identity; loading the COMMON compatibility config fires the same
        // event and is ignored here.
        if (event.getConfig().getSpec() == PlanningServerConfig.SPEC) {
            PlanningAlgorithmOrderService.global().reload();
        }
    }

    /**
     * Same spec filter as on loading, so editing the server config file while running republishes
     * the planning order.
     */
    private static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == PlanningServerConfig.SPEC) {
            PlanningAlgorithmOrderService.global().reload();
        }
    }
}
