/*
 * Picks the text matcher for matrix search: a JECharacters-backed one when that mod is loaded,
 * otherwise plain String.contains.
 */
package git.chexson.chexsonsaeutils.client.gui.implementations;

import git.chexson.chexsonsaeutils.client.gui.matrix.PatternSearchMatcher;
import git.chexson.chexsonsaeutils.client.integration.jech.JechPatternSearchMatcherImpl;

import net.neoforged.fml.ModList;

final class MatrixSearchMatchers {

    private MatrixSearchMatchers() {
    }

    static PatternSearchMatcher create() {
        return ModList.get().isLoaded("jecharacters") ? JechHolder.create() : String::contains;
    }

    /**
     * The nested holder keeps the JECharacters class out of create itself, so it is only resolved
     * once the mod check has passed.
     */
    private static final class JechHolder {

        static PatternSearchMatcher create() {
            return new JechPatternSearchMatcherImpl();
        }
    }
}
