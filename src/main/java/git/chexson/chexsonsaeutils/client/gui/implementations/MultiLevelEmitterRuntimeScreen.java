package git.chexson.chexsonsaeutils.client.gui.implementations;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.NumberEntryType;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.NumberEntryWidget;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterMenu;
import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/**
 * The multi-level emitter's screen: clicking a config slot selects it and shows its threshold (with an item on the
 * cursor, it also sets the slot to that item; a right click with none clears it); Enter in the threshold field commits
 * it for the selected slot through the client bindings.
 */
public final class MultiLevelEmitterRuntimeScreen extends AEBaseScreen<MultiLevelEmitterMenu.RuntimeMenu> {
    private final NumberEntryWidget threshold;
    private int selectedSlot;
    private boolean thresholdShown;

    public MultiLevelEmitterRuntimeScreen(MultiLevelEmitterMenu.RuntimeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, StyleManager.loadStyleDoc("/screens/multi_level_emitter.json"));
        this.threshold = new NumberEntryWidget(style, NumberEntryType.UNITLESS);
        this.threshold.setTextFieldStyle(style.getWidget("thresholdInput"));
        this.threshold.setOnConfirm(this::commit);
        widgets.add("threshold", this.threshold);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // The thresholds arrive with the first sync; until then the field stays empty.
        if (!thresholdShown && !menu.thresholds.isEmpty()) {
            threshold.setLongValue(menu.threshold(selectedSlot));
            thresholdShown = true;
        }
    }

    @Override
    protected void slotClicked(Slot slot, int index, int button, ClickType type) {
        if (slot instanceof FakeSlot) {
            selectedSlot = slot.getContainerSlot();
            thresholdShown = false;
            // With nothing on the cursor a left click only selects the slot, keeping its item; a right click clears it.
            if (menu.getCarried().isEmpty() && button == 0) return;
        }
        super.slotClicked(slot, index, button, type);
    }

    private void commit() {
        threshold.getLongValue().ifPresent(value -> MultiLevelEmitterScreen.commitThreshold(menu, selectedSlot, value, Long.MAX_VALUE));
    }
}
