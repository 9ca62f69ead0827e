// Stand-in for AE2's appeng.menu.me.crafting.CraftAmountMenu: where a player enters how much of a key to craft.
// Confirming opens the craft confirm menu and begins planning. The target and its amount are synced to the client copy.
// Mixins are not applied to the stand-ins, so it carries what AE2LT's and Data Energistics' mixins add (BigAmountMenu,
// TrinityCraftAmountMenuState), answering from its own state.
package appeng.menu.me.crafting;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.ISubMenuHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;
import appeng.menu.MenuOpener;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.CraftingQuantityMode;
import com.fish_dan_.data_energistics.menu.crafting.TrinityCraftAmountMenuState;
import com.moakiee.ae2lt.crafting.big.BigAmountMenu;

import java.math.BigInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

public class CraftAmountMenu extends AEBaseMenu implements ISubMenu, BigAmountMenu, TrinityCraftAmountMenuState {
    public static final MenuType<CraftAmountMenu> TYPE = MenuTypeBuilder
            .create((int id, Inventory inventory, ISubMenuHost host) -> new CraftAmountMenu(id, inventory, host), ISubMenuHost.class)
            .buildUnregistered(ResourceLocation.parse("ae2:craftamount"));

    private final ISubMenuHost host;
    @GuiSync(0)
    private @Nullable AEKey whatToCraft;
    @GuiSync(1)
    public int initialAmount;
    private CraftingQuantityMode quantityMode = CraftingQuantityMode.NET_NEW;

    public CraftAmountMenu(int id, Inventory inventory, ISubMenuHost host) {
        super(TYPE, id, inventory, host);
        this.host = host;
        registerClientAction("confirm", ConfirmAction.class, action -> confirm(action.amount(), action.craftMissing(), action.autoStart()));
    }

    public static void open(ServerPlayer player, MenuHostLocator locator, AEKey whatToCraft, int initialAmount) {
        MenuOpener.open(TYPE, player, locator);
        if (player.containerMenu instanceof CraftAmountMenu menu) {
            menu.whatToCraft = whatToCraft;
            menu.initialAmount = initialAmount;
            menu.broadcastChanges();
        }
    }

    @Override
    public ISubMenuHost getHost() {
        return host;
    }

    public @Nullable GenericStack getWhatToCraft() {
        return whatToCraft == null ? null : new GenericStack(whatToCraft, initialAmount);
    }

    /** Opens the confirm menu for the amount, which begins planning it. */
    public void confirm(int amount, boolean craftMissingAmount, boolean autoStart) {
        if (isClientSide()) {
            sendClientAction("confirm", new ConfirmAction(amount, craftMissingAmount, autoStart));
            return;
        }
        openConfirm(amount, craftMissingAmount, autoStart);
    }

    private void openConfirm(long amount, boolean craftMissingAmount, boolean autoStart) {
        if (whatToCraft == null || getLocator() == null || amount <= 0) return;
        AEKey what = whatToCraft;
        long planned = amount;
        if (craftMissingAmount && getActionHost() != null && getActionHost().getActionableNode() != null) {
            long stored = getActionHost().getActionableNode().getGrid().getStorageService().getCachedInventory().get(what);
            planned = Math.max(0, amount - stored);
            if (planned == 0) {
                host.returnToMainMenu(getPlayer(), this);
                return;
            }
        }
        MenuOpener.open(CraftConfirmMenu.TYPE, getPlayer(), getLocator());
        if (getPlayer().containerMenu instanceof CraftConfirmMenu confirm) {
            confirm.setAutoStart(autoStart);
            confirm.planJob(what, planned, CalculationStrategy.REPORT_MISSING_ITEMS);
        }
    }

    @Override
    public String ae2lt$initialAmount() {
        return initialAmount > 0 ? String.valueOf(initialAmount) : "";
    }

    /** Big amounts are taken while the menu has a target to open the confirm menu for. */
    @Override
    public boolean ae2lt$bigAvailable() {
        return whatToCraft != null && getLocator() != null;
    }

    @Override
    public void ae2lt$confirm(BigInteger amount, boolean missing, boolean autoStart) {
        openConfirm(amount.longValueExact(), missing, autoStart);
    }

    @Override
    public CraftingQuantityMode data_energistics$quantityMode() {
        return quantityMode;
    }

    @Override
    public void data_energistics$setQuantityMode(CraftingQuantityMode mode) {
        quantityMode = mode;
    }

    @Override
    public long data_energistics$initialAmount() {
        return initialAmount;
    }

    @Override
    public void data_energistics$confirm(long amount, boolean missing, boolean autoStart) {
        openConfirm(amount, missing, autoStart);
    }

    private record ConfirmAction(int amount, boolean craftMissing, boolean autoStart) {
    }
}
