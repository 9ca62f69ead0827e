/*
 * Keeps an exact-amount view of an AE2 storage terminal on the client and pushes it into NeoEco's
 * display. On each client tick it checks whether the open MEStorageMenu has changed; if so, it
 * resets the projection, assembler and view and requests a frame under a new session. Chunk
 * payloads for that session are reassembled, decoded and applied to the view. Each pre-render of
 * the matching screen then refreshes the projection from the view. All of this state is static and
 * shared by these three event paths.
 */
package git.chexson.chexsonsaeutils.client.integration.neoecoae;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.menu.me.common.MEStorageMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.network.terminal.NativeTerminalRouter;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalClientTarget;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameAssembler;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalInventoryViewImpl;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NeoEcoTerminalClientCompat {
    /**
     * tick replaces owner, session, projection and view together, and receive and beforeRender
     * expect all four to belong to the same menu.
     */
    private static MEStorageMenu owner;
    private static UUID session;
    private static NeoEcoTerminalProjection projection;
    private static TerminalInventoryViewImpl view;
    private static final TerminalFrameAssembler ASSEMBLER = new TerminalFrameAssembler();

    private NeoEcoTerminalClientCompat() {
    }

    public static void register() {
        NativeTerminalRouter.bindClient((player, chunk) -> receive(chunk));
        NeoForge.EVENT_BUS.addListener(NeoEcoTerminalClientCompat::tick);
        NeoForge.EVENT_BUS.addListener(NeoEcoTerminalClientCompat::beforeRender);
    }

    private static void tick(ClientTickEvent.Post event) {
        var player = Minecraft.getInstance().player;
        // Menus implementing TerminalClientTarget are excluded, so this path serves only the other
        // storage terminals.
        var current = player != null
                && player.containerMenu instanceof MEStorageMenu menu
                && !(menu instanceof TerminalClientTarget)
                ? menu
                : null;
        // Compares by identity: staying on the same menu does nothing, while opening another menu
        // or closing one (null) resets all state.
        if (current == owner) {
            return;
        }
        owner = current;
        projection = new NeoEcoTerminalProjectionImpl();
        ASSEMBLER.clear();
        view = new TerminalInventoryViewImpl();
        // A fresh random session per menu lets receive discard chunks that answer an earlier
        // menu's request.
        session = UUID.randomUUID();
        if (owner != null) {
            PacketDistributor.sendToServer(new TerminalRequestPayload(owner.containerId, session));
        }
    }

    private static void receive(TerminalChunkPayload chunk) {
        // Drops chunks when no terminal is tracked, when the container id differs, or when the
        // session is stale.
        if (owner == null || owner.containerId != chunk.containerId() || !chunk.session().equals(session)) {
            return;
        }
        try {
            var complete = ASSEMBLER.accept(
                    chunk.revision(),
                    chunk.index(),
                    chunk.count(),
                    chunk.data()
            );
            // Null means the assembler is still waiting for more chunks.
            if (complete == null) {
                return;
            }
            var buf = new RegistryFriendlyByteBuf(
                    Unpooled.wrappedBuffer(complete),
                    owner.getPlayer().registryAccess()
            );
            try {
                // If the view rejects the decoded frame, another frame is requested under the same
                // session.
                if (!view.apply(TerminalFrameCodec.read(buf))) {
                    request();
                }
            } finally {
                // Releases the wrapped buffer even when decoding throws.
                buf.release();
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("NeoEco 兼容精确帧无效，请求全量", failure);
            ASSEMBLER.clear();
            request();
        }
    }

    /**
     * Reads owner without a null check; receive calls this only after confirming owner is set.
     */
    private static void request() {
        PacketDistributor.sendToServer(new TerminalRequestPayload(owner.containerId, session));
    }

    private static void beforeRender(ScreenEvent.Render.Pre event) {
        // A view still at revision 0 has had no frame applied, so nothing is projected before the
        // first complete frame.
        if (owner == null || view == null || view.revision() == 0L) {
            return;
        }
        if (!(event.getScreen() instanceof MEStorageScreen<?> screen) || screen.getMenu() != owner) {
            return;
        }
        projection.refresh(owner, view);
    }
}
