// Stand-in for AE2's appeng.menu.me.common.MEStorageMenu: a menu showing the storage of a terminal host's grid.
package appeng.menu.me.common;

import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ILinkStatus;
import appeng.api.storage.ITerminalHost;
import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class MEStorageMenu extends AEBaseMenu {
    private final ITerminalHost host;

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host) {
        super(menuType, id, playerInventory, host);
        this.host = host;
    }

    public ITerminalHost getHost() {
        return host;
    }

    public @Nullable IGridNode getGridNode() {
        return host.getGridNode();
    }

    public ILinkStatus getLinkStatus() {
        return host.getLinkStatus();
    }

    /** AE2 hides keys its view cells filter out; the stand-in has no view cells, so every key shows. */
    public boolean isKeyVisible(AEKey key) {
        return true;
    }
}
