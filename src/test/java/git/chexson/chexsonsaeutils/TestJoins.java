package git.chexson.chexsonsaeutils;

import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.PatternTransmitterScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.RemotePreviewClient;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * What two registration classes of the mod will do once they join the build with the last payload
 * and screen they name: the remote preview, terminal and wide-request payloads with their codecs and
 * handlers, as {@code network/ChexsonsaeutilsNetwork} registers them, and the screens of the terminal's
 * and the pattern transmitter's menus (with the remote preview's client binding), as
 * {@code client/ChexsonsaeutilsClientScreens} registers them. They replace this class then.
 */
final class TestJoins {
    private TestJoins() {}

    static void register() {
        RemotePreviewClient.bind();
        MenuScreens.<PatternTransmitterMenu, PatternTransmitterScreen>register(PatternTransmitterRegistration.MENU.get(),
                (menu, inv, title) -> new PatternTransmitterScreen(menu, inv, title));
        MenuScreens.register(BigIntCraftingTerminalMenu.TYPE, BigIntCraftingTerminalScreen::new);
        MenuScreens.<CraftConfirmMenu, WideAmountCraftConfirmScreen>register(WideCraftConfirmMenu.TYPE, WideAmountCraftConfirmScreen::new);
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToServer(RemotePreviewPayload.Request.TYPE, RemotePreviewPayload.Request.CODEC, RemotePreviewPayload.Request::handle)
                .playToClient(RemotePreviewPayload.Response.TYPE, RemotePreviewPayload.Response.CODEC, RemotePreviewPayload.Response::handle);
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
