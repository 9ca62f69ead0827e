package git.chexson.chexsonsaeutils.client.gui.implementations;

import appeng.client.gui.style.StyleManager;

import git.chexson.chexsonsaeutils.client.gui.matrix.GuiAssemblerMatrix;
import git.chexson.chexsonsaeutils.client.gui.matrix.MachineMarkerClientView;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The direct-processing machine's screen: its binding slots as a matrix of machine cells, 9 to a row, read from the
 * menu's matrix link into a client matrix view each frame (which names each machine for the search); a hovered cell
 * names its machine, and a click on a cell binds the machine on the cursor or takes the bound one out.
 */
public class AEDirectProcessingMachineScreen extends GuiAssemblerMatrix<AEDirectProcessingMachineMenu> {
    private static final int MATRIX_COLUMNS = 9;
    private static final int MATRIX_ROWS = 4;
    private static final int MATRIX_LEFT = 8;
    private static final int MATRIX_TOP = 18;
    private static final String BOUND_TEXT = "bound";

    private final MachineMarkerClientView markers = new MachineMarkerClientView();

    public AEDirectProcessingMachineScreen(AEDirectProcessingMachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/ae_direct_processing_machine.json"),
                menu.matrixLink(), MATRIX_COLUMNS, MATRIX_ROWS, MATRIX_LEFT, MATRIX_TOP, MatrixSearchMatchers.create());
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        PatternMatrixClientView view = matrixViewForDisplay();
        setTextContent(BOUND_TEXT, Component.translatable("gui.chexsonsaeutils.direct_processing.bound",
                view.getNonEmptySlots(), view.getTotalSlots()));
    }

    @Override
    protected PatternMatrixClientView matrixViewForDisplay() {
        return markers.update(boundStacks());
    }

    private List<ItemStack> boundStacks() {
        PatternMatrixClientView source = menu.matrixView();
        List<ItemStack> stacks = new ArrayList<>(source.getTotalSlots());
        for (int slot = 0; slot < source.getTotalSlots(); slot++) {
            stacks.add(source.displayStackAt(slot));
        }
        return stacks;
    }
}
