/*
 * Runs a crafting terminal whose network listing is synced through its own chunked, session-keyed
 * protocol rather than only the base terminal sync. The client sends its random session UUID in
 * requestSnapshot. The server then creates or reuses a TerminalSyncSession, which each
 * broadcastChanges ticks to emit chunk payloads. The client reassembles the chunks into frames,
 * decodes them with TerminalFrameCodec and applies them to the view. A rejected frame or a
 * decoding error triggers a new snapshot request. Clicks travel back as entry ids checked against
 * the same session, and NativeRecipeRepo keeps an ingredient-searchable entry set on the client.
 */
package git.chexson.chexsonsaeutils.menu.terminal;

import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ITerminalHost;
import appeng.helpers.InventoryAction;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.common.IClientRepo;
import appeng.menu.me.items.CraftingTermMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalClientTarget;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalServerTarget;
import git.chexson.chexsonsaeutils.terminal.runtime.TerminalSyncSession;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryAccess;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameAssembler;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalInventoryView;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalInventoryViewImpl;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BigIntCraftingTerminalMenu extends CraftingTermMenu implements TerminalServerTarget, TerminalClientTarget {
    public static final MenuType<BigIntCraftingTerminalMenu> TYPE =
            MenuTypeBuilder.create(BigIntCraftingTerminalMenu::new, ITerminalHost.class)
                    .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:bigint_crafting_terminal"));

    /**
     * Identifies this client menu's stream, so chunks tagged with any other session are dropped.
     */
    private final UUID clientSession = UUID.randomUUID();
    private final TerminalInventoryViewImpl view = new TerminalInventoryViewImpl();
    private final TerminalFrameAssembler assembler = new TerminalFrameAssembler();
    /**
     * Exists only on the server. It stays null until a snapshot request arrives and is closed and
     * cleared in removed().
     */
    private TerminalSyncSession sync;

    public BigIntCraftingTerminalMenu(int id, Inventory inventory, ITerminalHost host) {
        super(TYPE, id, inventory, host, true);
        if (isClientSide()) {
            this.setClientRepo(new NativeRecipeRepo());
        }
    }

    public TerminalInventoryView view() {
        return this.view;
    }

    public void requestSnapshot() {
        if (this.isClientSide()) {
            PacketDistributor.sendToServer(new TerminalRequestPayload(this.containerId, this.clientSession));
        }
    }

    @Override public void requestTerminalSnapshot(UUID session) {
        // A repeated request with the current nonce asks the existing session to resend
        // everything. A new nonce closes the old session and starts a fresh one.
        if (sync != null && sync.nonce().equals(session)) sync.requestFull();
        else {
            if (sync != null) sync.close();
            sync = new TerminalSyncSession(session, false);
        }
    }

    @Override public void removed(Player player) {
        if (sync != null) {
            sync.close(); sync = null;
        }
        super.removed(player);
    }

    @Override public void broadcastChanges() {
        super.broadcastChanges();
        // Runs after the base sync and only on the server with a live session. Each chunk the
        // session emits becomes one payload sent to this menu's player.
        if (isServerSide() && sync != null) {
            sync.tick(this, TerminalInventoryAccess.reader(), chunk -> PacketDistributor.sendToPlayer((ServerPlayer) getPlayer(), new TerminalChunkPayload(containerId, chunk.nonce(), chunk.revision(), chunk.index(), chunk.count(), chunk.data())));
        }
    }

    @Override public void receiveTerminalChunk(UUID session, long revision, int index, int count, byte[] data) {
        if (!clientSession.equals(session)) return;
        try {
            var complete = assembler.accept(revision, index, count, data);
            // A null result means the frame still lacks chunks.
            if (complete == null) return;
            var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(complete), getPlayer().registryAccess());
            try {
                // The buffer is released in finally even when decoding throws. When the view
                // refuses the frame, a full snapshot is requested.
                if (!view.apply(TerminalFrameCodec.read(buf))) requestSnapshot();
            } finally {
                buf.release();
            }
        } catch (RuntimeException failure) {
            // Any decoding or assembly failure discards the partial chunks and asks for a full
            // snapshot so the view can recover.
            LogUtils.getLogger().warn("精确终端帧无效，请求全量同步", failure); assembler.clear(); requestSnapshot();
        }
    }

    public void interact(int id, InventoryAction action) {
        PacketDistributor.sendToServer(new TerminalInteractionPayload(containerId, clientSession, id, action));
    }

    @Override public void interactTerminal(UUID session, int id, InventoryAction action) {
        // Interactions are dropped unless the session matches and is active, the player can use
        // the grid, and the active node's grid is the one the session tracks. This ensures entry
        // ids resolve against the listing that produced them.
        if (sync == null || !sync.nonce().equals(session) || !sync.active() || !canInteractWithGrid()) return;
        IGridNode node = getGridNode(); if (node == null || !node.isActive() || !sync.ownsGrid(node.getGrid())) return;
        // id -1 refers to no entry: the carried stack is put into the network
        if (id == -1) {
            if (action == InventoryAction.PICKUP_OR_SET_DOWN || action == InventoryAction.SPLIT_OR_PLACE_SINGLE) handleNetworkInteraction((ServerPlayer) getPlayer(), null, action);
            return;
        }
        // Ids are resolved in the session's entry table, and entries whose keys the terminal hides
        // are refused.
        TerminalEntry entry = sync.entry(id); if (entry == null || !isKeyVisible(entry.key())) return;
        handleNetworkInteraction((ServerPlayer) getPlayer(), entry.key(), action);
    }

    /**
     * Client-side repository keyed by entry serial, kept only so ingredient lookups work on this
     * terminal.
     */
    private final class NativeRecipeRepo implements IClientRepo {
        private final Map<Long, GridInventoryEntry> entries = new HashMap<>();
        @Override public void handleUpdate(boolean fullUpdate, List<GridInventoryEntry> updates) {
            if (fullUpdate) entries.clear();
            for (GridInventoryEntry entry : updates) {
                // An entry that is not meaningful acts as a removal of that serial.
                if (!entry.isMeaningful()) { entries.remove(Long.valueOf(entry.getSerial())); continue; }
                var prior = entries.get(entry.getSerial());
                // An update without a key keeps the prior key and takes the new amounts and
                // craftable flag. A keyless update for an unknown serial is ignored.
                if (entry.getWhat() != null) entries.put(entry.getSerial(), entry);
                else if (prior != null) entries.put(entry.getSerial(), new GridInventoryEntry(entry.getSerial(), prior.getWhat(), entry.getStoredAmount(), entry.getRequestableAmount(), entry.isCraftable()));
            }
        }
        @Override public Set<GridInventoryEntry> getAllEntries() { return Set.copyOf(entries.values()); }
        /**
         * Only item keys can match an Ingredient, so entries for other key types are never
         * returned.
         */
        @Override public Collection<GridInventoryEntry> getByIngredient(Ingredient ingredient) {
            return entries.values().stream().filter(e -> {
                AEKey what = e.getWhat();
                return what instanceof AEItemKey item && ingredient.test(item.toStack());
            }).toList();
        }
    }
}
