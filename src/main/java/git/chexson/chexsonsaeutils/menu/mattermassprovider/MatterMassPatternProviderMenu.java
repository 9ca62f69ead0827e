package git.chexson.chexsonsaeutils.menu.mattermassprovider;

import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;

import git.chexson.chexsonsaeutils.helpers.mattermassprovider.ReturnMode;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * The matter mass pattern provider's menu: it is opened with the provider's return mode, which the client sees and
 * cycles (network, player, pass-through) on the server.
 */
public class MatterMassPatternProviderMenu extends AEBaseMenu {
    /**
     * The client's copy reads the return mode the server wrote when the menu opened.
     */
    public static final MenuType<MatterMassPatternProviderMenu> TYPE = IMenuTypeExtension.create(
            (id, inventory, data) -> new MatterMassPatternProviderMenu(id, inventory,
                    data == null ? ReturnMode.NETWORK : data.readEnum(ReturnMode.class)));

    private static final String ACTION_CYCLE_RETURN_MODE = "cycleReturnMode";

    @GuiSync(0)
    public ReturnMode returnMode;

    public MatterMassPatternProviderMenu(int id, Inventory playerInventory, ReturnMode returnMode) {
        super(TYPE, id, playerInventory, null);
        this.returnMode = returnMode;
        registerClientAction(ACTION_CYCLE_RETURN_MODE, this::cycleReturnMode);
    }

    public ReturnMode getReturnMode() {
        return returnMode;
    }

    /**
     * Moves to the next return mode, after pass-through back to network; from the client it runs on the server.
     */
    public void cycleReturnMode() {
        if (isClientSide()) {
            sendClientAction(ACTION_CYCLE_RETURN_MODE);
            return;
        }
        ReturnMode[] modes = ReturnMode.values();
        returnMode = modes[(returnMode.ordinal() + 1) % modes.length];
    }
}
