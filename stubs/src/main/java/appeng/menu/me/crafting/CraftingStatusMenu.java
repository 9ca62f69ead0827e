// Stand-in for AE2's appeng.menu.me.crafting.CraftingStatusMenu: the CPU menu of a terminal, which shows one of its
// grid's CPUs, chosen by serial.
package appeng.menu.me.crafting;

import appeng.menu.guisync.GuiSync;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class CraftingStatusMenu extends CraftingCPUMenu {
    /** The shown CPU's serial; -1 while none is chosen. */
    @GuiSync(8)
    public int selectedCpuSerial = -1;

    public CraftingStatusMenu(MenuType<?> menuType, int id, Inventory ip, Object host) {
        super(menuType, id, ip, host);
    }

    public int getSelectedCpuSerial() {
        return selectedCpuSerial;
    }
}
