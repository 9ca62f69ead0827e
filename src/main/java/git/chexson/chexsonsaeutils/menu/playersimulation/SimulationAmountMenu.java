/*
 * Runs a sub-menu for editing the amount of one configured stack in the player-simulation host's
 * config. open() opens the menu through MenuOpener and then fills its server-only slot and key,
 * its synced initial and maximum amounts, and a display item showing the key. confirm travels from
 * client to server as the "set_amount" action, writes a clamped amount back, and returns to the
 * host's main menu.
 */
package git.chexson.chexsonsaeutils.menu.playersimulation;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;
import appeng.menu.MenuOpener;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.slot.InaccessibleSlot;
import appeng.util.inv.AppEngInternalInventory;

import git.chexson.chexsonsaeutils.parts.playersimulation.PlayerSimulation;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public final class SimulationAmountMenu extends AEBaseMenu implements ISubMenu {
    public static final MenuType<SimulationAmountMenu> TYPE =
            MenuTypeBuilder.create(SimulationAmountMenu::new, PlayerSimulation.class)
                    .buildUnregistered(ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "simulation_amount"));

    private final PlayerSimulation host;
    private final InaccessibleSlot display;
    private int slot;
    private AEKey key;
    @GuiSync(1)
    public int initialAmount = -1;
    @GuiSync(2)
    public int maxAmount = -1;

    public SimulationAmountMenu(int id, Inventory inv, PlayerSimulation host) {
        super(TYPE, id, inv, host);
        this.host = host;
        // A one-slot inventory used only to show the edited key. It is wrapped in an
        // InaccessibleSlot so the player cannot take the item.
        this.display = new InaccessibleSlot(new AppEngInternalInventory(1), 0);
        this.addSlot(this.display, SlotSemantics.MACHINE_OUTPUT);
        registerClientAction("set_amount", Integer.class, this::confirm);
    }

    @Override
    public PlayerSimulation getHost() {
        return host;
    }

    public static void open(ServerPlayer player, MenuHostLocator locator, int slot, GenericStack stack) {
        MenuOpener.open(TYPE, player, locator);
        // The fields are filled only if the player's open menu is now this type. broadcastChanges
        // then sends initialAmount and maxAmount to the client at once, without waiting for the
        // next tick.
        if (player.containerMenu instanceof SimulationAmountMenu menu) {
            menu.slot = slot;
            menu.key = stack.what();
            menu.initialAmount = (int) stack.amount();
            menu.maxAmount = (int) menu.host.getConfig().getMaxAmount(stack.what());
            menu.display.set(stack.what().wrapForDisplayOrFilter());
            menu.broadcastChanges();
        }
    }

    public AEKey displayedKey() {
        // The client has no copy of the server-only key field, so it reads the key back from the
        // display slot's item. It returns null when no stack can be built from that item.
        var stack = GenericStack.fromItemStack(this.display.getItem());
        return stack == null ? null : stack.what();
    }

    public void confirm(int amount) {
        if (this.isClientSide()) {
            this.sendClientAction("set_amount", amount);
            return;
        }
        // The write happens only if the slot is still available and still holds the key captured
        // at open time, so a config changed meanwhile is not overwritten. With a maximum of 64, an
        // input of 500 stores 64, and an input of -3 clamps to 0 and clears the slot. The player
        // returns to the main menu either way.
        if (this.slot < this.host.availableSlots()
                && this.key != null
                && Objects.equals(this.key, this.host.getConfig().getKey(this.slot))) {
            int bounded = Math.max(0, Math.min(amount, (int) this.host.getConfig().getMaxAmount(this.key)));
            this.host.getConfig().setStack(this.slot, bounded == 0 ? null : new GenericStack(this.key, bounded));
        }
        this.host.returnToMainMenu(this.getPlayer(), this);
    }
}
