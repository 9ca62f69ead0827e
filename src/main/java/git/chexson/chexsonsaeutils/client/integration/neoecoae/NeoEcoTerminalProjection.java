/*
 * Contract for copying a terminal inventory view's exact amounts into a menu's client-side
 * display. NeoEcoTerminalClientCompat calls refresh before each render of the tracked screen.
 */
package git.chexson.chexsonsaeutils.client.integration.neoecoae;

import git.chexson.chexsonsaeutils.terminal.sync.TerminalInventoryView;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface NeoEcoTerminalProjection {
    void refresh(AbstractContainerMenu menu, TerminalInventoryView view);
}
