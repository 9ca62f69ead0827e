/*
 * Computes the set of slots that match the search text and stores it in the view. The last view,
 * content version, query, mode and language are cached, and a call with none of them changed
 * returns at once, so calling it every frame is cheap. Language is part of the key because term
 * text comes from Component.getString.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSearch;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

public final class PatternMatrixClientSearch {
    private final PatternSearchMatcher matcher;
    private PatternMatrixClientView lastView;
    private int lastVersion = -1;
    private String lastQuery;
    private String lastLanguage;
    private PatternSearchMode lastMode;

    public PatternMatrixClientSearch(PatternSearchMatcher matcher) {
        this.matcher = matcher;
    }

    public void update(PatternMatrixClientView view, String query, PatternSearchMode mode, String language) {
        if (view == lastView
                && view.contentChangeCount() == lastVersion
                && query.equals(lastQuery)
                && mode == lastMode
                && language.equals(lastLanguage)) return;

        lastView = view;
        lastVersion = view.contentChangeCount();
        lastQuery = query;
        lastLanguage = language;
        lastMode = mode;

        // A blank query clears the matches with an empty bitset and a count of zero.
        if (query.isBlank()) {
            view.applyMatches(new long[0], 0);
            return;
        }

        var tokens = PatternMatrixSearch.tokenize(query);
        // One bit per slot in 64-bit words; e.g. slot 70 sets bit 6 of word 1.
        var bits = new long[PatternMatrixSearch.bitsetSize(view.getTotalSlots())];
        var count = 0;
        for (var slot = 0; slot < view.getTotalSlots(); ++slot) {
            // Slots without a display stack never match.
            if (!view.hasDisplayStack(slot)
                    || !PatternClientSearch.matches(view.searchTermsAt(slot), tokens, mode, matcher)) {
                continue;
            }
            bits[slot >>> 6] |= 1L << (slot & 63);
            ++count;
        }
        view.applyMatches(bits, count);
    }
}
