package git.chexson.chexsonsaeutils;

import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.MultiLevelEmitterRuntimeScreen;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.PlayerSimulationScreen;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.SimulationAmountScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterScreen;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * What two registration classes of the mod will do once they join the build with the last payload
 * and screen they name: the terminal and wide-request payloads with their codecs and handlers, as
 * {@code network/ChexsonsaeutilsNetwork} registers them, and the screens of the terminal's, the simulation panel's and
 * the multi-level emitter's menus with the emitter's client bindings, as {@code client/ChexsonsaeutilsClientScreens}
 * registers them. They replace this class then.
 */
final class TestJoins {
    private TestJoins() {}

    static void register() {
        MenuScreens.register(BigIntCraftingTerminalMenu.TYPE, BigIntCraftingTerminalScreen::new);
        MultiLevelEmitterScreen.registerClientBindings(ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(),
                (menu, slotIndex, threshold, maxValue) -> menu.commitThreshold(slotIndex, threshold, maxValue));
        MenuScreens.register(ChexsonsaeutilsContent.SIMULATION_AMOUNT_MENU.get(), SimulationAmountScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE_MENU.get(), PlayerSimulationScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(), MultiLevelEmitterRuntimeScreen::new);
        MenuScreens.<CraftConfirmMenu, WideAmountCraftConfirmScreen>register(WideCraftConfirmMenu.TYPE, WideAmountCraftConfirmScreen::new);
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToClient(WidePlanChunkPayload.TYPE, WidePlanChunkPayload.STREAM_CODEC, WidePlanChunkPayload::handle)
                .playToServer(WideCraftRequestPayload.TYPE, WideCraftRequestPayload.STREAM_CODEC, WideCraftRequestPayload::handle)
                .playToClient(CraftingAmountRestorePayload.TYPE, CraftingAmountRestorePayload.STREAM_CODEC,
                        CraftingAmountRestorePayload::handle)
                .playToClient(TerminalChunkPayload.TYPE, TerminalChunkPayload.STREAM_CODEC, TerminalChunkPayload::handle)
                .playToServer(TerminalRequestPayload.TYPE, TerminalRequestPayload.STREAM_CODEC, TerminalRequestPayload::handle)
                .playToServer(TerminalInteractionPayload.TYPE, TerminalInteractionPayload.STREAM_CODEC,
                        TerminalInteractionPayload::handle);
    }
}
