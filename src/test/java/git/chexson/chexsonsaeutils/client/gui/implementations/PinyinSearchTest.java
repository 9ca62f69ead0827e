/*
 * Checks whether an output-mode pattern matrix search finds a pattern whose only output name is
 * 石头, using the matchers from MatrixSearchMatchers.create(). The test tagged for the extra mods
 * expects full and initial-letter pinyin to match; the untagged one expects only the characters to
 * match.
 */
package git.chexson.chexsonsaeutils.client.gui.implementations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.client.gui.matrix.PatternClientSearch;
import git.chexson.chexsonsaeutils.client.gui.matrix.PatternSearchMode;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSearch;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchTerms;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The pattern matrix's search of a pattern that makes an item with a Chinese name, 石头 (shitou). */
class PinyinSearchTest {
    private static boolean finds(String query) {
        TestGame.game();
        // No input names and a single output name; the query is tokenized before matching.
        var terms = new PatternMatrixSearchTerms(List.of(), List.of(Component.literal("石头")));
        return PatternClientSearch.matches(terms, PatternMatrixSearch.tokenize(query), PatternSearchMode.OUTPUT,
                MatrixSearchMatchers.create());
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void withJustEnoughCharactersTheNameMatchesByItsPinyin() {
        assertTrue(finds("shitou"));
        assertTrue(finds("st"));
        assertFalse(finds("shitie"));
    }

    @Test
    void withoutJustEnoughCharactersOnlyItsCharactersMatch() {
        assertFalse(finds("shitou"));
        assertTrue(finds("石头"));
    }
}
