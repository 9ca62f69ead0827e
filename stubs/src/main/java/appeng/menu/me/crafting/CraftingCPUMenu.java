// Stand-in for AE2's appeng.menu.me.crafting.CraftingCPUMenu: a menu that shows the crafting CPU set on it last.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.menu.AEBaseMenu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class CraftingCPUMenu extends AEBaseMenu {
    private @Nullable ICraftingCPU cpu;

    public CraftingCPUMenu(MenuType<?> menuType, int id, Inventory ip, Object host) {
        super(menuType, id, ip, host);
    }

    protected void setCPU(@Nullable ICraftingCPU cpu) {
        this.cpu = cpu;
    }
}
