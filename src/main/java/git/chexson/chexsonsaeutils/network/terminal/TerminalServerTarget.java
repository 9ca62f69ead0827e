package git.chexson.chexsonsaeutils.network.terminal;

import appeng.helpers.InventoryAction;

import java.util.UUID;

/** Server-side menu hook for terminal snapshot requests and interactions. */
public interface TerminalServerTarget {
    /**
     * Invoked on the server main thread, only when the menu's containerId matches the packet.
     */
    void requestTerminalSnapshot(UUID session);

    void interactTerminal(UUID session, int inventoryEntryId, InventoryAction action);
}
