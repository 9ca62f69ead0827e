package git.chexson.chexsonsaeutils.client.gui.custompatternencoder;

import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.menu.custompatternencoder.CustomPatternEncoderMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/**
 * The custom pattern encoder's screen: clicking a pattern slot with an item on the cursor sets the slot to that item,
 * and clicks on the player's inventory go to the server; the encode button encodes; a note shows when an output is
 * also an input.
 */
public class CustomPatternEncoderScreen extends AEBaseScreen<CustomPatternEncoderMenu> {
    public CustomPatternEncoderScreen(CustomPatternEncoderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/custom_pattern_encoder.json"));
        widgets.addButton("encode", Component.translatable("gui.chexsonsaeutils.custom_pattern_encoder.encode"), menu::encode);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (!(slot instanceof FakeSlot)) {
            super.slotClicked(slot, slotId, mouseButton, type);
            return;
        }
        AEItemKey key = AEItemKey.of(menu.getCarried());
        if (key != null) {
            menu.setSlotKey(slot.getContainerSlot(), key);
        }
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        setTextContent("recursive", menu.isRecursive()
                ? Component.translatable("gui.chexsonsaeutils.custom_pattern_encoder.recursive")
                : Component.empty());
    }
}
