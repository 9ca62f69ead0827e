/*
 * Splits the matrix's total slots into rows of a fixed column count and chooses which rows to
 * list. While filtering, only rows with a match are listed. Otherwise trailing empty rows are
 * trimmed, keeping one spare row after the last content.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

import java.util.ArrayList;
import java.util.List;

public final class PatternInfo {
    private final List<PatternRow> internalRows = new ArrayList<>();

    public PatternInfo(int totalSlots, int columns) {
        // A negative total or a non-positive column count gives no rows; e.g. 20 slots at 9
        // columns give rows at offsets 0, 9 and 18 holding 9, 9 and 2 slots.
        var left = Math.max(0, totalSlots);
        if (columns <= 0 || left <= 0) return;

        var offset = 0;
        do {
            internalRows.add(
                    new PatternRow(offset, Math.min(left, columns))
            );
            left -= columns;
            offset += columns;
        } while (left > 0);
    }

    public List<PatternRow> listRows(PatternMatrixClientView view) {
        var listed = new ArrayList<PatternRow>();
        if (view.filterActive()) {
            for (var row : internalRows) {
                if (row.matchesSearch(view)) {
                    listed.add(row);
                }
            }
            return listed;
        }

        var lastContent = -1;
        for (var i = 0; i < internalRows.size(); ++i) {
            if (internalRows.get(i).hasContent(view)) {
                lastContent = i;
            }
        }

        // Lists rows 0 through lastContent+1; with no content only row 0 is listed. E.g. with
        // content in rows 0 and 2 of 5, rows 0 to 3 are listed, and with content in row 4 of 5,
        // all rows are.
        var through = lastContent < 0 ? 0 : Math.min(internalRows.size(), lastContent + 1);
        for (var i = 0; i <= through && i < internalRows.size(); ++i) {
            listed.add(internalRows.get(i));
        }
        return listed;
    }

    List<PatternRow> internalRows() {
        return internalRows;
    }

    int rowCount() {
        return internalRows.size();
    }
}
