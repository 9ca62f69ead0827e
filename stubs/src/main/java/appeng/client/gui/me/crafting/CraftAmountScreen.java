// Stand-in for AE2's appeng.client.gui.me.crafting.CraftAmountScreen: asks how much of the menu's target to craft
// (at most an int's worth); Next, or Enter in the field, confirms it (with shift: start as soon as it is planned).
package appeng.client.gui.me.crafting;

import appeng.api.stacks.GenericStack;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.implementations.AESubScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.core.localization.GuiText;
import appeng.menu.me.crafting.CraftAmountMenu;

import java.util.OptionalLong;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftAmountScreen extends AEBaseScreen<CraftAmountMenu> {
    private final Button next;
    private final NumberEntryWidget amountToCraft;
    private boolean initialAmountSet;

    public CraftAmountScreen(CraftAmountMenu menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        this.next = widgets.addButton("next", GuiText.Next.text(), this::confirm);
        AESubScreen.addBackButton(menu, "back", widgets);
        this.amountToCraft = new NumberEntryWidget(style, NumberEntryType.UNITLESS);
        this.amountToCraft.setTextFieldStyle(style.getWidget("amountToCraftInput"));
        this.amountToCraft.setOnConfirm(this::confirm);
        widgets.add("amountToCraft", amountToCraft);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        GenericStack target = menu.getWhatToCraft();
        if (!initialAmountSet && target != null) {
            amountToCraft.setType(NumberEntryType.of(target.what()));
            amountToCraft.setLongValue(Math.max(1, target.amount()));
            initialAmountSet = true;
        }
        next.setMessage(hasShiftDown() ? GuiText.Start.text() : GuiText.Next.text());
        next.active = amount().isPresent();
    }

    private OptionalLong amount() {
        OptionalLong amount = amountToCraft.getLongValue();
        return amount.isPresent() && amount.getAsLong() <= Integer.MAX_VALUE ? amount : OptionalLong.empty();
    }

    private void confirm() {
        amount().ifPresent(amount -> menu.confirm((int) amount, false, hasShiftDown()));
    }
}
