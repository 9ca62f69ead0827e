/*
 * Client screen for the player-simulation menu. Its left toolbar holds one icon button per
 * setting, each cycling that setting through the menu, followed by redstone and fuzzy toggles, a
 * buffer-return button and an identity button. Before each frame, updateBeforeRender rebuilds
 * every button's tooltip text from the menu's current values and hides buttons whose setting or
 * upgrade does not apply. Middle-clicking a filled config slot opens an amount editor, and that
 * slot's tooltip adds its buffered amount.
 */
package git.chexson.chexsonsaeutils.client.gui.playersimulation;

import appeng.api.config.FuzzyMode;
import appeng.api.config.RedstoneMode;
import appeng.api.config.Settings;
import appeng.client.gui.implementations.UpgradeableScreen;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.ServerSettingToggleButton;
import appeng.core.definitions.AEItems;
import appeng.menu.slot.AppEngSlot;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.menu.playersimulation.PlayerSimulationMenu;
import git.chexson.chexsonsaeutils.parts.playersimulation.SimulationSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PlayerSimulationScreen extends UpgradeableScreen<PlayerSimulationMenu> {
    /**
     * Insertion-ordered, so updateBeforeRender can pair entries with its values array by position;
     * the constructor's addOption order must match that array.
     */
    private final Map<String, SimulationIconButton> options = new LinkedHashMap<>();
    private final ServerSettingToggleButton<RedstoneMode> redstone;
    private final SimulationIconButton info;
    private final ServerSettingToggleButton<FuzzyMode> fuzzy;

    public PlayerSimulationScreen(PlayerSimulationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, StyleManager.loadStyleDoc("/screens/player_simulation_plane.json"));
        // The glyph is looked up by the setting's enum constant name, so each value of these
        // settings needs a Glyph constant of the same name, or valueOf throws.
        this.addOption("click", () -> SimulationIconButton.Glyph.valueOf(menu.click.name()));
        this.addOption("press", () -> SimulationIconButton.Glyph.valueOf(menu.press.name()));
        this.addOption("target", () -> SimulationIconButton.Glyph.valueOf(menu.target.name()));
        this.addOption("click_face", () -> SimulationIconButton.Glyph.valueOf(menu.clickFace.name()));
        this.addOption("selection", () -> SimulationIconButton.Glyph.valueOf(menu.selection.name()));
        this.addOption("cooldown", () -> SimulationIconButton.Glyph.valueOf(menu.cooldown.name()));
        // Hold and sneaking are not matched by name; each is mapped by hand to one of two icons.
        this.addOption("hold", () -> menu.hold == SimulationSettings.Hold.CONTINUOUS ? SimulationIconButton.Glyph.CONTINUOUS : SimulationIconButton.Glyph.TIMER);
        this.addOption("sneaking", () -> menu.sneaking ? SimulationIconButton.Glyph.SNEAK : SimulationIconButton.Glyph.STAND);
        // Initial value only; updateBeforeRender replaces it with the menu's mode before each
        // frame.
        this.redstone = new ServerSettingToggleButton<>(Settings.REDSTONE_CONTROLLED, RedstoneMode.IGNORE);
        this.addToLeftToolbar(this.redstone);
        this.fuzzy = new ServerSettingToggleButton<>(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL);
        this.addToLeftToolbar(this.fuzzy);
        SimulationIconButton returnButton = new SimulationIconButton(b -> menu.returnBuffersClient(), () -> SimulationIconButton.Glyph.RETURN);
        returnButton.setMessage(Component.translatable("gui.chexsonsaeutils.simulation.return_buffers"));
        this.addToLeftToolbar(returnButton);
        // A click copies the identity string to the clipboard; the tooltip shows the same value
        // after UUID.
        this.info = new SimulationIconButton(b -> Minecraft.getInstance().keyboardHandler.setClipboard(menu.identity), () -> SimulationIconButton.Glyph.IDENTITY);
        this.addToLeftToolbar(this.info);
    }

    private void addOption(String option, Supplier<SimulationIconButton.Glyph> glyph) {
        // The button only asks the menu to cycle the named option; its icon and text follow from
        // the glyph supplier and updateBeforeRender.
        SimulationIconButton button = new SimulationIconButton(pressed -> menu.cycleClient(option), glyph);
        this.options.put(option, button);
        this.addToLeftToolbar(button);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Same order as the addOption calls; sneaking becomes true or false, so its translation
        // keys end in those words.
        String[] values = {
            menu.click.name(),
            menu.press.name(),
            menu.target.name(),
            menu.clickFace.name(),
            menu.selection.name(),
            menu.cooldown.name(),
            menu.hold.name(),
            Boolean.toString(menu.sneaking)
        };
        int i = 0;
        for (var option : options.entrySet()) {
            option.getValue().setMessage(Component.translatable("gui.chexsonsaeutils.simulation." + option.getKey())
                .append("\n")
                .append(Component.translatable("gui.chexsonsaeutils.simulation.value." + values[i++].toLowerCase(Locale.ROOT))));
        }
        // The face choice applies only to block targets and the hold mode only to HOLD presses, so
        // those buttons are hidden otherwise.
        options.get("click_face").setVisibility(menu.target == SimulationSettings.Target.BLOCK);
        options.get("hold").setVisibility(menu.press == SimulationSettings.Press.HOLD);
        fuzzy.set(menu.getFuzzyMode());
        // The fuzzy and redstone toggles appear only while the matching upgrade card is installed.
        fuzzy.setVisibility(menu.hasUpgrade(AEItems.FUZZY_CARD));
        redstone.set(menu.getRedStoneMode());
        redstone.setVisibility(menu.hasUpgrade(AEItems.REDSTONE_CARD));
        info.setMessage(Component.translatable("gui.chexsonsaeutils.simulation.info")
            .append("\n").append(Component.translatable("gui.chexsonsaeutils.simulation.status." + menu.status))
            .append("\nUUID: " + menu.identity)
            .append("\n").append(Component.translatable("gui.chexsonsaeutils.simulation.quantity_hint")));
    }

    @Override
    protected void slotClicked(Slot slot, int index, int button, ClickType type) {
        // Button 2 is the middle mouse button; on an active fake slot holding an item it opens the
        // amount editor instead of the normal slot click.
        if (button == 2 && slot instanceof FakeSlot && slot.hasItem() && ((AppEngSlot) slot).isActive()) {
            menu.openSetAmount(slot.getContainerSlot());
            return;
        }
        super.slotClicked(slot, index, button, type);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredSlot instanceof FakeSlot && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            ArrayList<Component> lines = new ArrayList<>(getTooltipFromContainerItem(stack));
            int index = hoveredSlot.getContainerSlot();
            // Buffered amounts arrive as one comma-separated string indexed by container slot,
            // e.g. "4,0,12" gives slot 2 the text 12; slots past the list get no buffer line.
            String[] amounts = menu.buffered.split(",");
            if (index < amounts.length) {
                lines.add(Component.translatable("gui.chexsonsaeutils.simulation.buffer", amounts[index]));
            }
            lines.add(Component.translatable("gui.chexsonsaeutils.simulation.quantity_hint"));
            graphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
        } else {
            super.renderTooltip(graphics, mouseX, mouseY);
        }
    }
}
