// Stand-in for AE2's appeng.api.storage.cells.CellState: how full a cell is.
package appeng.api.storage.cells;

public enum CellState {
    EMPTY, NOT_EMPTY, TYPES_FULL, FULL
}
