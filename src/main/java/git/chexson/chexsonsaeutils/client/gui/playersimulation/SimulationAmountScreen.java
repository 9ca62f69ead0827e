package git.chexson.chexsonsaeutils.client.gui.playersimulation;

import appeng.api.stacks.AEKey;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.implementations.AESubScreen;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.core.localization.GuiText;

import git.chexson.chexsonsaeutils.menu.playersimulation.SimulationAmountMenu;

import java.util.OptionalLong;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Dialog for the amount of one config slot of the simulation panel: it starts at the slot's amount once the server has
 * sent it, and Set (or Enter) sends an amount up to the slot's maximum.
 */
public final class SimulationAmountScreen extends AEBaseScreen<SimulationAmountMenu> {
    private final Button set;
    private final NumberEntryWidget amount;
    private boolean initialAmountSet;

    public SimulationAmountScreen(SimulationAmountMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, StyleManager.loadStyleDoc("/screens/simulation_amount.json"));
        this.set = widgets.addButton("set", GuiText.Set.text(), this::confirm);
        AESubScreen.addBackButton(menu, "back", widgets);
        this.amount = new NumberEntryWidget(style, NumberEntryType.UNITLESS);
        this.amount.setTextFieldStyle(style.getWidget("amountInput"));
        this.amount.setOnConfirm(this::confirm);
        widgets.add("amount", this.amount);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // initialAmount stays -1 until the server has filled the menu in.
        if (!initialAmountSet && menu.initialAmount >= 0) {
            AEKey key = menu.displayedKey();
            if (key != null) {
                amount.setType(NumberEntryType.of(key));
            }
            amount.setLongValue(menu.initialAmount);
            initialAmountSet = true;
        }
        set.active = amount().isPresent();
    }

    /** The typed amount, if it is positive and within the slot's maximum. */
    private OptionalLong amount() {
        OptionalLong typed = amount.getLongValue();
        return typed.isPresent() && typed.getAsLong() <= menu.maxAmount ? typed : OptionalLong.empty();
    }

    private void confirm() {
        amount().ifPresent(value -> menu.confirm((int) value));
    }
}
