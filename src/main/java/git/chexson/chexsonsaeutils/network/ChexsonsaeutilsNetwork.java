/*
 * Registers every custom payload of the mod with NeoForge in one event handler. The payloads cover
 * remote crafting previews, wide crafting plans and requests, the terminal, direct processing, the
 * custom pattern encoder, planning orders and the pattern matrix. Each entry binds a payload type
 * and its codec to a handler and to a direction: playToServer for packets the client sends,
 * playToClient for packets the server sends. Every group is registered under the registrar version
 * "1". Each playTo call returns the registrar, so calls chain within a group.
 */
package git.chexson.chexsonsaeutils.network;

import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternEncoderUpdatePayload;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternSlotChangePacket;
import git.chexson.chexsonsaeutils.network.directprocessing.DirectProcessingJeiImportPayload;
import git.chexson.chexsonsaeutils.network.directprocessing.rules.DirectProcessingPackRulesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntriesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixMatchesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStacksPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixVisibleRequestPayload;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderStatePayload;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderStateRequestPayload;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderUpdatePayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ChexsonsaeutilsNetwork {
    private ChexsonsaeutilsNetwork() {}

    public static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Remote preview is a request and response pair: the client sends Request to the server,
        // and the server answers with Response.
        event.registrar("1").playToServer(
                        RemotePreviewPayload.Request.TYPE,
                        RemotePreviewPayload.Request.CODEC,
                        (payload, context) -> RemotePreviewPayload.Request.handle(payload, context))
                .playToClient(
                        RemotePreviewPayload.Response.TYPE,
                        RemotePreviewPayload.Response.CODEC,
                        (payload, context) -> RemotePreviewPayload.Response.handle(payload, context));
        // One registrar is kept in a variable and shared by the wide-crafting and terminal
        // payloads.
        var terminalRegistrar = event.registrar("1");
        // Wide plans reach the client in chunks, and exact CPU state and amount restores also go
        // to the client. The wide craft request is the only one of these four that the client
        // sends.
        terminalRegistrar.playToClient(WidePlanChunkPayload.TYPE, WidePlanChunkPayload.STREAM_CODEC,
                        (payload, context) -> WidePlanChunkPayload.handle(payload, context))
                .playToClient(ExactCraftingCpuPayload.TYPE, ExactCraftingCpuPayload.STREAM_CODEC,
                        (payload, context) -> ExactCraftingCpuPayload.handle(payload, context))
                .playToServer(WideCraftRequestPayload.TYPE, WideCraftRequestPayload.STREAM_CODEC,
                        (payload, context) -> WideCraftRequestPayload.handle(payload, context))
                .playToClient(CraftingAmountRestorePayload.TYPE,
                        CraftingAmountRestorePayload.STREAM_CODEC,
                        (payload, context) -> CraftingAmountRestorePayload.handle(payload, context))
                .playToClient(TerminalChunkPayload.TYPE, TerminalChunkPayload.STREAM_CODEC,
                        (payload, context) -> TerminalChunkPayload.handle(payload, context))
                .playToServer(TerminalRequestPayload.TYPE, TerminalRequestPayload.STREAM_CODEC,
                        (payload, context) -> TerminalRequestPayload.handle(payload, context))
                .playToServer(TerminalInteractionPayload.TYPE,
                        TerminalInteractionPayload.STREAM_CODEC,
                        (payload, context) -> TerminalInteractionPayload.handle(payload, context));
        // A JEI import is sent by the client only; nothing registered here answers it directly.
        event.registrar("1").playToServer(
                        DirectProcessingJeiImportPayload.TYPE,
                        DirectProcessingJeiImportPayload.STREAM_CODEC,
                        (payload, context) -> DirectProcessingJeiImportPayload.handle(payload, context));
        // Unlike the others, this handler calls the payload's own handleOnServer instance method
        // instead of a static handle.
        event.registrar("1").playToServer(
                CustomPatternSlotChangePacket.TYPE,
                CustomPatternSlotChangePacket.STREAM_CODEC,
                (payload, context) -> payload.handleOnServer(context));
        // The pattern encoder's slot changes go to the server, and its updates come back to the
        // client through this payload.
        event.registrar("1").playToClient(
                CustomPatternEncoderUpdatePayload.TYPE, CustomPatternEncoderUpdatePayload.STREAM_CODEC,
                (payload, context) -> CustomPatternEncoderUpdatePayload.handle(payload, context));

        // The client asks for planning order state with this payload, and
        // PlanningOrderStatePayload below carries the reply.
        event.registrar("1").playToServer(
                        PlanningOrderStateRequestPayload.TYPE,
                        PlanningOrderStateRequestPayload.STREAM_CODEC,
                        (payload, context) -> PlanningOrderStateRequestPayload.handle(payload, context));

        // Order edits travel from the client to the server, separate from the state request.
        event.registrar("1").playToServer(
                        PlanningOrderUpdatePayload.TYPE,
                        PlanningOrderUpdatePayload.STREAM_CODEC,
                        (payload, context) -> PlanningOrderUpdatePayload.handle(payload, context));

        // Server-sent planning order state, which answers the request above.
        event.registrar("1").playToClient(
                        PlanningOrderStatePayload.TYPE,
                        PlanningOrderStatePayload.STREAM_CODEC,
                        (payload, context) -> PlanningOrderStatePayload.handle(payload, context));

        // Direct processing rules are pushed from the server to the client.
        event.registrar("1").playToClient(
                        DirectProcessingPackRulesPayload.TYPE,
                        DirectProcessingPackRulesPayload.STREAM_CODEC,
                        (payload, context) -> DirectProcessingPackRulesPayload.handle(payload, context));
        // The pattern matrix group shares a single registrar.
        var matrixRegistrar = event.registrar("1");
        // Search and visible-range requests go to the server, and entries, matches and real stacks
        // come back to the client.
        matrixRegistrar.playToServer(PatternMatrixSearchPayload.TYPE,
                        PatternMatrixSearchPayload.STREAM_CODEC,
                        (payload, context) -> PatternMatrixSearchPayload.handle(payload, context))
                .playToServer(PatternMatrixVisibleRequestPayload.TYPE,
                        PatternMatrixVisibleRequestPayload.STREAM_CODEC,
                        (payload, context) -> PatternMatrixVisibleRequestPayload.handle(payload, context))
                .playToClient(PatternMatrixEntriesPayload.TYPE,
                        PatternMatrixEntriesPayload.STREAM_CODEC,
                        (payload, context) -> PatternMatrixEntriesPayload.handle(payload, context))
                .playToClient(PatternMatrixMatchesPayload.TYPE,
                        PatternMatrixMatchesPayload.STREAM_CODEC,
                        (payload, context) -> PatternMatrixMatchesPayload.handle(payload, context))
                .playToClient(PatternMatrixRealStacksPayload.TYPE,
                        PatternMatrixRealStacksPayload.STREAM_CODEC,
                        (payload, context) -> PatternMatrixRealStacksPayload.handle(payload, context));
    }
}
