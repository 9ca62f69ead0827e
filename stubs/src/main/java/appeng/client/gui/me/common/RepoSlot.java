// Stand-in for AE2's appeng.client.gui.me.common.RepoSlot: a terminal grid slot showing the entry at its place in
// the repo's current view.
package appeng.client.gui.me.common;

import appeng.menu.me.common.GridInventoryEntry;

import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

public class RepoSlot extends Slot {
    private final Repo repo;
    private final int offset;

    public RepoSlot(Repo repo, int offset, int displayX, int displayY) {
        super(displayX, displayY);
        this.repo = repo;
        this.offset = offset;
    }

    public int getRepoViewIndex() {
        return offset;
    }

    public @Nullable GridInventoryEntry getEntry() {
        return repo.get(offset);
    }
}
