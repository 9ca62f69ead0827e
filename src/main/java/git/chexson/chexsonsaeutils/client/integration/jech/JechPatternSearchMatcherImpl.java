/*
 * Delegates the containment check to Match.contains, so queries follow that library's matching
 * rules, such as pinyin for Chinese names.
 */
package git.chexson.chexsonsaeutils.client.integration.jech;

import git.chexson.chexsonsaeutils.client.gui.matrix.PatternSearchMatcher;

import me.towdium.jecharacters.utils.Match;

/** JustEnoughCharacters matching for the pattern list search. */
public final class JechPatternSearchMatcherImpl implements PatternSearchMatcher {
    @Override
    public boolean contains(String candidate, String query) {
        return Match.contains(candidate, query);
    }
}
