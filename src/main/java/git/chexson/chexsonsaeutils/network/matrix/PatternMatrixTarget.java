/*
 * Menu callbacks that check a container id, take matrix entries, match bits and real stacks, and
 * expose the menu's client view.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.List;

public interface PatternMatrixTarget {
    boolean matchesContainerId(int containerId);

    void applyMatrixEntries(int totalSlots, List<PatternMatrixEntry> entries);

    void applyMatrixMatches(long[] bits, int matchCount);

    void applyMatrixRealStacks(List<PatternMatrixRealStack> stacks);

    PatternMatrixClientView matrixView();
}
