package git.chexson.chexsonsaeutils;

import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ExtremeAssemblerScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntriesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixMatchesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStacksPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixVisibleRequestPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * What two registration classes of the mod will do once they join the build with the last payload
 * and screen they name: the terminal, wide-request and pattern matrix payloads with their codecs and
 * handlers, as {@code network/ChexsonsaeutilsNetwork} registers them, and the screens of the
 * terminal's and the extreme assembler's menus, as {@code client/ChexsonsaeutilsClientScreens}
 * registers them. They replace this class then.
 */
final class TestJoins {
    private TestJoins() {}

    static void register() {
        MenuScreens.register(BigIntCraftingTerminalMenu.TYPE, BigIntCraftingTerminalScreen::new);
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
        MenuScreens.register(ChexsonsaeutilsContent.EXTREME_ASSEMBLER_MENU.get(), ExtremeAssemblerScreen::new);
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToServer(PatternMatrixSearchPayload.TYPE, PatternMatrixSearchPayload.STREAM_CODEC, PatternMatrixSearchPayload::handle)
                .playToServer(PatternMatrixVisibleRequestPayload.TYPE, PatternMatrixVisibleRequestPayload.STREAM_CODEC,
                        PatternMatrixVisibleRequestPayload::handle)
                .playToClient(PatternMatrixEntriesPayload.TYPE, PatternMatrixEntriesPayload.STREAM_CODEC, PatternMatrixEntriesPayload::handle)
                .playToClient(PatternMatrixMatchesPayload.TYPE, PatternMatrixMatchesPayload.STREAM_CODEC, PatternMatrixMatchesPayload::handle)
                .playToClient(PatternMatrixRealStacksPayload.TYPE, PatternMatrixRealStacksPayload.STREAM_CODEC,
                        PatternMatrixRealStacksPayload::handle);
    }
}
