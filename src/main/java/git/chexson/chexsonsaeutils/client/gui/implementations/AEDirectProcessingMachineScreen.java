package git.chexson.chexsonsaeutils.client.gui.implementations;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.style.WidgetStyle;

import git.chexson.chexsonsaeutils.client.gui.matrix.MachineMarkerClientView;
import git.chexson.chexsonsaeutils.menu.directprocessing.MachineBindingMatrixSourceImpl;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The direct-processing machine's screen: its binding slots as a matrix of machine cells, 9 to a row, read from the
 * menu's binding matrix into a client matrix view each frame; a hovered cell names its machine.
 */
public class AEDirectProcessingMachineScreen extends AEBaseScreen<AEDirectProcessingMachineMenu> {
    private static final int MATRIX_COLUMNS = 9;
    private static final int SLOT_SIZE = 18;
    private static final String MATRIX = "matrix";
    private static final String BOUND_TEXT = "bound";

    private final MachineMarkerClientView markers = new MachineMarkerClientView();
    private PatternMatrixClientView view;

    public AEDirectProcessingMachineScreen(AEDirectProcessingMachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/ae_direct_processing_machine.json"));
        this.view = markers.update(boundStacks());
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        view = markers.update(boundStacks());
        setTextContent(BOUND_TEXT, Component.translatable("gui.chexsonsaeutils.direct_processing.bound",
                view.getNonEmptySlots(), view.getTotalSlots()));
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
        int slot = cellAt(mouseX, mouseY);
        if (slot >= 0 && view.hasDisplayStack(slot)) {
            graphics.renderComponentTooltip(font, List.of(view.cellStackAt(slot).getHoverName()), mouseX, mouseY);
        }
    }

    /** The binding slot of the cell under the mouse, or -1. */
    private int cellAt(double mouseX, double mouseY) {
        WidgetStyle matrix = style.getWidget(MATRIX);
        double x = mouseX - leftPos - matrix.left();
        double y = mouseY - topPos - matrix.top();
        if (x < 0 || y < 0 || x >= MATRIX_COLUMNS * SLOT_SIZE) {
            return -1;
        }
        int slot = (int) y / SLOT_SIZE * MATRIX_COLUMNS + (int) x / SLOT_SIZE;
        return slot < view.getTotalSlots() ? slot : -1;
    }

    private List<ItemStack> boundStacks() {
        MachineBindingMatrixSourceImpl source = menu.bindingMatrix();
        List<ItemStack> stacks = new ArrayList<>(source.patternMatrixTotalSlots());
        for (int slot = 0; slot < source.patternMatrixTotalSlots(); slot++) {
            stacks.add(source.patternMatrixDisplayStack(slot));
        }
        return stacks;
    }
}
