/*
 * Decides whether one slot's search terms match a tokenized query, checking input names, output
 * names or both as the mode selects.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSearch;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchTerms;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class PatternClientSearch {
    private PatternClientSearch() {
    }

    public static boolean matches(PatternMatrixSearchTerms terms,
                                  List<String> query,
                                  PatternSearchMode mode,
                                  PatternSearchMatcher matcher) {
        // Inputs are checked first, and outputs only if input search is off or found no match.
        return mode.includesInputs() && matchesNames(terms.inputs(), query, matcher)
                || mode.includesOutputs() && matchesNames(terms.outputs(), query, matcher);
    }

    /**
     * A name matches when the query tokens are found in order among its words, each against a
     * later word than the previous token. E.g. words [iron, ingot, block] match query [iron,
     * block] but not [block, iron]. An empty query matches as soon as any name exists.
     */
    private static boolean matchesNames(List<Component> candidates,
                                        List<String> query,
                                        PatternSearchMatcher matcher) {
        for (var candidate : candidates) {
            var words = PatternMatrixSearch.tokenize(candidate.getString());
            var index = 0;
            for (var word : words) {
                if (index < query.size() && matcher.contains(word, query.get(index))) {
                    ++index;
                }
            }
            if (index == query.size()) {
                return true;
            }
        }

        return false;
    }
}
