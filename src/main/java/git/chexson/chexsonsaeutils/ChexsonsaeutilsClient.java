/*
 * Wires the client-only side: mod-bus listeners for setup, menu screens and pattern item colours,
 * game-bus listeners for item tooltips and screen init, and a config screen factory for the mod
 * list. Client setup queues model registration onto the main thread, binds the handler that feeds
 * exact CPU amounts into the parallel CPU menu, and adds display hooks when neoecoae is loaded.
 */
package git.chexson.chexsonsaeutils;

import appeng.client.gui.me.crafting.CraftConfirmScreen;

import git.chexson.chexsonsaeutils.bootstrap.playersimulation.PlayerSimulationRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.client.ChexsonsaeutilsClientScreens;
import git.chexson.chexsonsaeutils.client.ae2.PatternItemColorRegistration;
import git.chexson.chexsonsaeutils.client.gui.config.ChexsonsaeutilsConfigHomeScreen;
import git.chexson.chexsonsaeutils.client.gui.config.NetworkPlanningAlgorithmOrderClientBridge;
import git.chexson.chexsonsaeutils.client.gui.crafting.PlanGraphOpenButton;
import git.chexson.chexsonsaeutils.client.gui.crafting.PlanGraphScreen;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmRegistration;
import git.chexson.chexsonsaeutils.client.gui.tooltip.ProcessingReplacementTooltips;
import git.chexson.chexsonsaeutils.client.integration.neoecoae.NeoEcoTerminalClientCompat;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoCraftingDisplay;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.modid.ModIds;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** The client side of the mod: screens, colours and client hooks. */
@Mod(value = ModIds.MODID, dist = Dist.CLIENT)
public final class ChexsonsaeutilsClient {
    public ChexsonsaeutilsClient(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(ChexsonsaeutilsClient::clientSetup);
        modEventBus.addListener(ChexsonsaeutilsClient::registerScreens);
        modEventBus.addListener(PatternItemColorRegistration::register);
        NeoForge.EVENT_BUS.addListener(ProcessingReplacementTooltips::onTooltip);
        // Fires after every screen finishes its init; addPlanGraphButton keeps only craft confirm
        // screens.
        NeoForge.EVENT_BUS.addListener(ChexsonsaeutilsClient::addPlanGraphButton);
        // The mod list's config button opens the home screen, which leads to NeoForge's config screen and the
        // server's planning order.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) ->
                new ChexsonsaeutilsConfigHomeScreen(parent, container,
                        NetworkPlanningAlgorithmOrderClientBridge.instance()));
    }

    /** Runs after AE2 registered its screens, so the wide screens replace AE2's amount and confirm screens. */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        WideAmountCraftConfirmRegistration.register();
        ChexsonsaeutilsClientScreens.register(event);
    }

    /** The confirm screen's left toolbar gets the button that opens the plan's graph over it. */
    private static void addPlanGraphButton(ScreenEvent.Init.Post event) {
        // Any other screen leaves the event untouched.
        if (event.getScreen() instanceof CraftConfirmScreen screen) {
            // The graph screen is given the confirm screen it opens over, captured when the
            // confirm screen initialises.
            var button = new PlanGraphOpenButton(() -> Minecraft.getInstance().setScreen(new PlanGraphScreen(screen)));
            // Sits to the left of the GUI with a 2-pixel gap: with guiLeft 100 and a 20-wide
            // button, x is 100 - 20 - 2 = 78.
            button.setX(screen.getGuiLeft() - button.getWidth() - 2);
            button.setY(screen.getGuiTop() + 8);
            // Adding it through the event makes the screen render the button and pass it clicks,
            // and the button is added again each time the screen re-inits.
            event.addListener(button);
        }
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // Model registration is queued so it runs on the main thread after parallel setup.
        event.enqueueWork(BigIntTerminalRegistration::registerModels);
        event.enqueueWork(PlayerSimulationRegistration::registerModels);
        // The parallel CPU menu's client copy keeps the exact amounts its server copy sends, for its screen.
        ExactCraftingCpuPayload.bind((menu, payload) -> {
            // Payloads arriving for any other menu type are dropped.
            if (menu instanceof ParallelCraftingCPUMenu cpuMenu) {
                cpuMenu.receiveExactAmounts(payload.cpuSerial(), payload.amounts());
            }
        });
        // Both neoecoae hooks are skipped entirely when that mod is absent.
        if (ModList.get().isLoaded("neoecoae")) {
            event.enqueueWork(() -> {
                NeoEcoCraftingDisplay.registerClient();
                NeoEcoTerminalClientCompat.register();
            });
        }
    }
}
