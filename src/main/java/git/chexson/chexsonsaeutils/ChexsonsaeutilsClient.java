package git.chexson.chexsonsaeutils;

import git.chexson.chexsonsaeutils.bootstrap.playersimulation.PlayerSimulationRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmRegistration;
import git.chexson.chexsonsaeutils.client.integration.neoecoae.NeoEcoTerminalClientCompat;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoCraftingDisplay;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.modid.ModIds;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** The client side of the mod: screens, colours and client hooks. */
@Mod(value = ModIds.MODID, dist = Dist.CLIENT)
public final class ChexsonsaeutilsClient {
    public ChexsonsaeutilsClient(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(ChexsonsaeutilsClient::clientSetup);
        modEventBus.addListener(ChexsonsaeutilsClient::registerScreens);
    }

    /** Runs after AE2 registered its screens, so the wide screens replace AE2's amount and confirm screens. */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        WideAmountCraftConfirmRegistration.register();
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(BigIntTerminalRegistration::registerModels);
        event.enqueueWork(PlayerSimulationRegistration::registerModels);
        // The parallel CPU menu's client copy keeps the exact amounts its server copy sends, for its screen.
        ExactCraftingCpuPayload.bind((menu, payload) -> {
            if (menu instanceof ParallelCraftingCPUMenu cpuMenu) {
                cpuMenu.receiveExactAmounts(payload.cpuSerial(), payload.amounts());
            }
        });
        if (ModList.get().isLoaded("neoecoae")) {
            event.enqueueWork(() -> {
                NeoEcoCraftingDisplay.registerClient();
                NeoEcoTerminalClientCompat.register();
            });
        }
    }
}
