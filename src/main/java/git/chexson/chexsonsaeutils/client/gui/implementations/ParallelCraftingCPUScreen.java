/*
 * Extends AE2's crafting CPU screen with a CPU name line, two buttons that ask the menu to step
 * its selected CPU back or forward, and its own text list drawn over the rendered screen. Each
 * frame the list is rebuilt from the menu's exact amounts: the keys of the stored, active and
 * pending maps are merged, sorted by display name, and turned into one translated row per key
 * carrying all three amounts. The scroll field picks which window of rows appears inside the
 * entries widget's box; render clamps it and the wheel moves it.
 */
package git.chexson.chexsonsaeutils.client.gui.implementations;

import appeng.api.stacks.AEKey;
import appeng.client.gui.me.crafting.CraftingCPUScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.style.WidgetStyle;

import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * AE2's CPU screen for a parallel CPU host: it names the CPU the menu shows, lists that CPU's stored,
 * crafting and scheduled amounts exactly, one key a row, and its buttons cycle through the host's CPUs.
 */
public class ParallelCraftingCPUScreen extends CraftingCPUScreen<ParallelCraftingCPUMenu> {
    /**
     * This is the pixel step between rows, and it also divides the entries widget's height to give
     * the visible row count.
     */
    private static final int ROW_HEIGHT = 10;
    private static final String CPU_TEXT = "cpu";
    private static final String ENTRIES = "entries";

    /** Index of the first listed row; the mouse wheel moves it. */
    private int scroll;

    public ParallelCraftingCPUScreen(ParallelCraftingCPUMenu menu, Inventory playerInventory, Component title,
            ScreenStyle style) {
        super(menu, playerInventory, title, style);
        widgets.addButton("previous_cpu", Component.translatable("gui.chexsonsaeutils.parallel_cpu.previous"),
                () -> menu.cycleSelectedCPU(false));
        widgets.addButton("next_cpu", Component.translatable("gui.chexsonsaeutils.parallel_cpu.next"),
                () -> menu.cycleSelectedCPU(true));
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // A negative serial skips setTextContent, so the CPU line keeps whatever it showed last.
        int serial = menu.getSelectedCpuSerial();
        // Serial 0 is the host's idle CPU; every other one is a running job's.
        if (serial >= 0) {
            setTextContent(CPU_TEXT, serial == 0
                    ? Component.translatable("gui.chexsonsaeutils.parallel_cpu.idle")
                    : Component.translatable("gui.chexsonsaeutils.parallel_cpu.job", serial));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        List<Component> rows = rows();
        WidgetStyle place = style.getWidget(ENTRIES);
        // The clamp runs here rather than on scroll, because the row count can change between
        // frames. For example, 12 rows with 5 visible keep scroll within 0 to 7, and with fewer
        // rows than fit, the outer max pins it at 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visibleRows()));
        for (int row = scroll; row < Math.min(rows.size(), scroll + visibleRows()); row++) {
            graphics.drawString(font, rows.get(row).getString(), leftPos + place.left(),
                    topPos + place.top() + (row - scroll) * ROW_HEIGHT, 0x404040, false);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // Each wheel notch moves one row whatever its size, and a positive scrollY moves toward
        // the first row. Overshoot past either end is cut back on the next render.
        scroll -= (int) Math.signum(scrollY);
        return true;
    }

    private int visibleRows() {
        // This is at least one row, so an entries box shorter than ROW_HEIGHT still shows one.
        return Math.max(1, style.getWidget(ENTRIES).height() / ROW_HEIGHT);
    }

    /** One row per key the shown CPU holds, crafts or has scheduled, by name; none until its amounts arrive. */
    private List<Component> rows() {
        CraftingCpuAmounts amounts = menu.exactAmounts();
        if (amounts == null) {
            return List.of();
        }
        // The LinkedHashSet keeps each key once even when it appears in several maps; its
        // insertion order is then replaced by the name sort.
        Set<AEKey> keys = new LinkedHashSet<>(amounts.stored().keySet());
        keys.addAll(amounts.active().keySet());
        keys.addAll(amounts.pending().keySet());
        return keys.stream()
                .sorted(Comparator.comparing(key -> key.getDisplayName().getString()))
                .map(key -> (Component) Component.translatable("gui.chexsonsaeutils.parallel_cpu.entry",
                        key.getDisplayName(),
                        format(amounts.stored(), key),
                        format(amounts.active(), key),
                        format(amounts.pending(), key)))
                .toList();
    }

    private static String format(Map<AEKey, BigInteger> amounts, AEKey key) {
        // A key absent from one map shows as 0. The default-locale NumberFormat prints the
        // BigInteger with that locale's grouping.
        return NumberFormat.getInstance().format(amounts.getOrDefault(key, BigInteger.ZERO));
    }
}
