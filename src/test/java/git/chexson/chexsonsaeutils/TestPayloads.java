package git.chexson.chexsonsaeutils;

import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The terminal and wide-request payloads with their codecs and handlers, registered as
 * {@code network/ChexsonsaeutilsNetwork} registers them; that class joins the build with the last
 * payload it names, and replaces this one then.
 */
final class TestPayloads {
    private TestPayloads() {}

    static void register() {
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
