package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntriesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntry;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixMatchesPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStack;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStacksPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchPayload;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixServerTarget;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixTarget;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixVisibleRequestPayload;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reusable add-on to concrete active-machine menus. The owning menu implements the public marker APIs and
 * delegates here, preserving its normal type/container behavior while sharing matrix policy.
 */
public final class PatternMatrixMenuLink implements PatternMatrixTarget, PatternMatrixServerTarget {
    /**
     * Maximum real stacks per payload. For example, 150 non-empty requested slots go out as 64, 64
     * and 22.
     */
    private static final int REAL_STACKS_PER_PACKET = 64;

    private final AEBaseMenu menu;

    private final PatternMatrixSource source;

    private final PatternMatrixClientView view = new PatternMatrixClientView();

    private final PatternMatrixServerSync sync = new PatternMatrixServerSync();

    /**
     * -1 is never a real count, so the first broadcast always announces the size.
     */
    private int announcedTotalSlots = -1;

    public PatternMatrixMenuLink(AEBaseMenu menu, PatternMatrixSource source) {
        this.menu = menu;
        this.source = source;
    }

    /** Sends incremental server deltas to the owning player. */
    public void serverBroadcastChanges() {
        if (menu.isClientSide()) {
            return;
        }

        // The size goes out before the deltas, so the client resizes before entries for new slots
        // arrive.
        announceTotalSlots();
        sync.broadcastChanges(source, this::sendEntries);
    }

    /** Announces slot-count changes with an empty entry list. */
    private void announceTotalSlots() {
        int currentTotalSlots = source.patternMatrixTotalSlots();
        if (currentTotalSlots == announcedTotalSlots) {
            return;
        }

        announcedTotalSlots = currentTotalSlots;
        // An empty entry list makes this payload only a resize.
        sendToOwner(new PatternMatrixEntriesPayload(menu.containerId, currentTotalSlots, List.of()));
    }

    /** Applies a client matrix click after enforcing that this menu owns the initiating player. */
    public void handleMatrixClick(InventoryAction action, int globalSlot, ServerPlayer player) {
        // Clicks from a player whose open menu is another one are dropped, so a stale packet
        // cannot change storage.
        if (menu.isClientSide() || player.containerMenu != menu) {
            return;
        }

        // After the check above, player.containerMenu is this menu, so the cursor is read and
        // written on it.
        PatternMatrixInteraction.doAction(source, action, globalSlot, player,
                () -> player.containerMenu.getCarried(), player.containerMenu::setCarried);
        // Refresh immediately so the client sees the mutation.
        serverBroadcastChanges();
    }

    /** Runs the search on the server and sends only the matching slot bits to the owner. */
    @Override
    public void handleMatrixSearch(String query, ServerPlayer player) {
        if (menu.isClientSide() || player.containerMenu != menu) {
            return;
        }

        // A null or blank query clears matches on the client: count 0 and no bits.
        if (query == null || query.isBlank()) {
            sendToOwner(new PatternMatrixMatchesPayload(menu.containerId, 0, java.util.List.of()));
            return;
        }

        // The bitset is sized from the current slot count so the source can set a bit for every
        // slot.
        long[] bits = new long[PatternMatrixSearch.bitsetSize(source.patternMatrixTotalSlots())];
        int count = source.patternMatrixSearchMatches(query, bits);
        sendToOwner(PatternMatrixMatchesPayload.of(menu.containerId, count, bits));
    }

    /** Sends the current stacks of the requested slots. */
    @Override
    public void handleMatrixVisibleRequest(int[] globalSlots, ServerPlayer player) {
        if (menu.isClientSide() || player.containerMenu != menu) {
            return;
        }

        // Out-of-range and empty slots are skipped, so the client gets no stack for them.
        java.util.List<PatternMatrixRealStack> realStacks = collectRealStacks(globalSlots);
        // Split into packets of bounded size.
        for (int start = 0; start < realStacks.size(); start += REAL_STACKS_PER_PACKET) {
            int end = Math.min(realStacks.size(), start + REAL_STACKS_PER_PACKET);
            // Each packet gets its own immutable copy, not a view of the shared list.
            sendToOwner(new PatternMatrixRealStacksPayload(menu.containerId,
                    java.util.List.copyOf(realStacks.subList(start, end))));
        }
    }

    private java.util.List<PatternMatrixRealStack> collectRealStacks(int[] globalSlots) {
        int totalSlots = source.patternMatrixTotalSlots();
        java.util.List<PatternMatrixRealStack> realStacks = new java.util.ArrayList<>(globalSlots.length);
        for (int globalSlot : globalSlots) {
            if (globalSlot < 0 || globalSlot >= totalSlots) {
                continue;
            }

            ItemStack stack = source.patternMatrixInventory().getStackInSlot(globalSlot);
            if (!stack.isEmpty()) {
                // Copied so later slot changes do not alter the queued stack.
                realStacks.add(new PatternMatrixRealStack(globalSlot, stack.copy()));
            }
        }
        return realStacks;
    }

    private void sendEntries(List<PatternMatrixEntry> entries) {
        // No packet for an empty delta; size-only changes go through announceTotalSlots.
        if (entries.isEmpty()) {
            return;
        }
        sendToOwner(new PatternMatrixEntriesPayload(menu.containerId, source.patternMatrixTotalSlots(), entries));
    }

    private void sendToOwner(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // Nothing is sent unless the menu's player is a ServerPlayer.
        if (menu.getPlayer() instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, payload);
        }
    }

    /** Validates that an inbound packet belongs to this concrete open menu, not an older container id. */
    @Override
    public boolean matchesContainerId(int containerId) {
        return menu.containerId == containerId;
    }

    /** Applies a client delta to this menu's own matrix view. */
    @Override
    public void applyMatrixEntries(int totalSlots, List<PatternMatrixEntry> entries) {
        // Resizing first makes entries for newly added slots fit.
        view.resize(totalSlots);
        view.apply(entries);
    }

    @Override
    public void applyMatrixMatches(long[] bits, int count) {
        view.applyMatches(bits, count);
    }

    @Override
    public void applyMatrixRealStacks(List<PatternMatrixRealStack> stacks) {
        view.applyRealStacks(stacks);
    }

    @Override
    public PatternMatrixClientView matrixView() {
        return view;
    }

    /** Requests the real stacks of the given slots, typically those in the rendered viewport. */
    public void requestVisibleRealStacks(int[] globalSlots) {
        // Only sent from the client, and an empty request sends nothing.
        if (!menu.isClientSide() || globalSlots.length == 0) {
            return;
        }

        java.util.List<Integer> requested = new java.util.ArrayList<>(globalSlots.length);
        for (int slot : globalSlots) {
            requested.add(slot);
        }
        PacketDistributor.sendToServer(
                new PatternMatrixVisibleRequestPayload(menu.containerId, requested));
    }

    /** Requests text filtering, which the server evaluates. */
    public void requestSearch(String query) {
        if (!menu.isClientSide()) {
            return;
        }

        PacketDistributor.sendToServer(PatternMatrixSearchPayload.of(menu.containerId, query));
    }
}
