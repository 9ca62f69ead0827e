/*
 * Substring test for pattern search that takes the text to search first and the query second.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

@FunctionalInterface
public interface PatternSearchMatcher {
    boolean contains(String haystack, String needle);
}
