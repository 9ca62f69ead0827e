/*
 * Binds the generic assembler matrix screen to the extreme assembler menu: a 9-column, 4-row grid
 * whose top-left corner is at (8, 31), styled from a JSON screen document, with a search matcher
 * chosen when the screen is built. Each frame it also writes the used and total pattern count into
 * a text element of the style.
 */
package git.chexson.chexsonsaeutils.client.gui.implementations;

import appeng.client.gui.style.StyleManager;

import git.chexson.chexsonsaeutils.client.gui.matrix.GuiAssemblerMatrix;
import git.chexson.chexsonsaeutils.menu.implementations.ExtremeAssemblerMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ExtremeAssemblerScreen extends GuiAssemblerMatrix<ExtremeAssemblerMenu> {

    private static final int MATRIX_COLUMNS = 9;
    private static final int MATRIX_ROWS = 4;

    private static final int MATRIX_LEFT = 8;
    private static final int MATRIX_TOP = 31;

    private static final String PATTERN_COUNT_TEXT = "pattern_count";

    public ExtremeAssemblerScreen(ExtremeAssemblerMenu menu, Inventory playerInventory, Component title) {
        super(menu,
                playerInventory,
                title,
                StyleManager.loadStyleDoc("/screens/extreme_assembler.json"),
                menu.matrixLink(),
                MATRIX_COLUMNS,
                MATRIX_ROWS,
                MATRIX_LEFT,
                MATRIX_TOP,
                MatrixSearchMatchers.create());
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Runs after the base update, which reapplies the search to the view, so the match count
        // in the status line is current for this frame.
        setTextContent(PATTERN_COUNT_TEXT, statusLine());
    }

}
