// Stand-in for AE2's appeng.menu.AEBaseMenu: a menu opened by a player on some host.
package appeng.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private final Inventory playerInventory;
    private final @Nullable Object target;

    public AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, @Nullable Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.target = host;
    }

    public Inventory getPlayerInventory() {
        return playerInventory;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    public @Nullable Object getTarget() {
        return target;
    }

    public boolean isClientSide() {
        return getPlayer().level().isClientSide();
    }

    public boolean isServerSide() {
        return !isClientSide();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
