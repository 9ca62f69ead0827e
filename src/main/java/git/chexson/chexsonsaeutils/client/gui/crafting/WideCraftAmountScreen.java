/*
 * Craft-amount dialog that takes a BigInteger amount through WideCraftingAmountWidget and sends it
 * to the server in a WideCraftRequestPayload. The widget is filled in only once the menu reports
 * what to craft. A value passed to restore before that point is held in fields and applied at that
 * time. When the compatibility layer reports a final-total flag for the menu, a toolbar toggle
 * switches between net-new and final-total amounts.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.Icon;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.implementations.AESubScreen;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.ToggleButton;
import appeng.core.localization.GuiText;
import appeng.menu.me.crafting.CraftAmountMenu;

import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibilityAccess;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Craft-amount dialog whose text field accepts arbitrary-precision amounts and
 * sends them to the server as a wide craft request.
 */
public final class WideCraftAmountScreen extends AEBaseScreen<CraftAmountMenu> {
    private final WideCraftingAmountWidget amount;
    private final net.minecraft.client.gui.components.Button next;
    @Nullable
    private ToggleButton mode;
    /**
     * Set once the first target is known; it gates confirm, the Next button and direct restores
     * into the widget.
     */
    private boolean initialized;
    @Nullable
    private BigInteger restored;
    private boolean restoredMissing;

    public WideCraftAmountScreen(CraftAmountMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc("/screens/craft_amount.json"));
        this.next = this.widgets.addButton("next", GuiText.Next.text(), this::confirm);
        AESubScreen.addBackButton(menu, "back", this.widgets);
        this.amount = new WideCraftingAmountWidget(this.style);
        this.widgets.add("amountToCraft", this.amount);
        this.amount.setTextFieldStyle(this.style.getWidget("amountToCraftInput"));
        this.amount.setOnConfirm(this::confirm);
        var compatibility = CraftingRequestCompatibilityAccess.get();
        // The toggle is created only when the flag is present. Its "on" state means net-new, so
        // the callback stores the inverse as finalTotal.
        if (compatibility.finalTotal(menu).isPresent()) {
            this.mode = new ToggleButton(Icon.SCHEDULING_ROUND_ROBIN, Icon.SCHEDULING_RANDOM,
                    netNew -> compatibility.finalTotal(this.menu, !netNew));
            this.mode.setTooltipOn(List.of(Component.translatable("gui.data_energistics.trinity_quantity.mode",
                    Component.translatable("gui.data_energistics.trinity_quantity.net_new"))));
            this.mode.setTooltipOff(List.of(Component.translatable("gui.data_energistics.trinity_quantity.mode",
                    Component.translatable("gui.data_energistics.trinity_quantity.final_total"))));
            this.addToLeftToolbar(this.mode);
        }
    }

    public void restore(BigInteger value, boolean missing) {
        this.restored = value;
        this.restoredMissing = missing;
        // Before initialization, updateBeforeRender would overwrite the field, so the value is
        // only stored here and applied there.
        if (this.initialized) {
            this.amount.restore(value, missing);
        }
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        if (!this.initialized && this.menu.getWhatToCraft() != null) {
            var target = this.menu.getWhatToCraft();
            this.amount.setType(NumberEntryType.of(target.what()));
            // The starting amount comes first from a restored value, then from the compatibility
            // layer's initial amount, and finally from the target amount, raised to at least 1 (an
            // amount of 0 shows 1).
            this.amount.setExactValue(this.restored != null ? this.restored : CraftingRequestCompatibilityAccess.get()
                    .initialAmount(this.menu).orElse(BigInteger.valueOf(Math.max(1, target.amount()))));
            if (this.restored != null) {
                this.amount.restore(this.restored, this.restoredMissing);
            }
            this.initialized = true;
        }
        if (this.mode != null) {
            // Re-syncs the toggle from the stored flag each frame. This depends on finalTotal
            // staying present, because the toggle exists only when the flag was present at
            // construction.
            this.mode.setState(!CraftingRequestCompatibilityAccess.get().finalTotal(this.menu).orElseThrow());
        }
        this.next.setMessage(hasShiftDown() ? GuiText.Start.text() : GuiText.Next.text());
        // Next stays disabled until the widget is filled in and its text parses to a value.
        this.next.active = this.initialized && this.amount.exactValue().isPresent();
    }

    private void confirm() {
        if (!this.initialized) return;
        // The payload carries the container id, the exact value, whether the text has the "="
        // marker, whether shift is held, and the final-total flag, which defaults to false.
        this.amount.exactValue().ifPresent(value -> PacketDistributor.sendToServer(
                new WideCraftRequestPayload(this.menu.containerId, value, this.amount.startsWithEquals(),
                        hasShiftDown(), CraftingRequestCompatibilityAccess.get().finalTotal(this.menu).orElse(false))));
    }
}
