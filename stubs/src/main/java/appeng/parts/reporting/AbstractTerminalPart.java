// Stand-in for AE2's appeng.parts.reporting.AbstractTerminalPart: a part that opens a storage terminal menu.
package appeng.parts.reporting;

import appeng.api.networking.IGridNode;
import appeng.api.parts.IPartItem;
import appeng.api.storage.ISubMenuHost;
import appeng.api.storage.ITerminalHost;
import appeng.menu.ISubMenu;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTerminalPart extends AbstractDisplayPart implements ITerminalHost, ISubMenuHost {
    protected AbstractTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    public abstract MenuType<?> getMenuType(Player player);

    @Override
    public @Nullable IGridNode getGridNode() {
        return getMainNode().getNode();
    }

    /** What a right click on the part does: open its menu for the player. */
    @Override
    public boolean onUseWithoutItem(Player player, Vec3 pos) {
        // Opens the menu on either side and returns whatever MenuOpener gives; AE2's terminal part
        // opens it only on the server and always reports the click as handled.
        return MenuOpener.open(getMenuType(player), player, MenuLocators.forPart(this));
    }

    @Override
    public void returnToMainMenu(Player player, ISubMenu subMenu) {
        MenuOpener.returnTo(getMenuType(player), player, MenuLocators.forPart(this));
    }

    @Override
    public ItemStack getMainMenuIcon() {
        return new ItemStack(getPartItem());
    }
}
