// Stand-in for AE2's appeng.menu.me.crafting.CraftingCPUMenu: the menu of a crafting CPU's status. AE2's status table
// is not rebuilt, so the CPU set on it is not kept.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class CraftingCPUMenu extends AEBaseMenu {
    public CraftingCPUMenu(MenuType<?> menuType, int id, Inventory ip, Object host) {
        super(menuType, id, ip, host);
    }

    protected void setCPU(@Nullable ICraftingCPU cpu) {
    }
}
