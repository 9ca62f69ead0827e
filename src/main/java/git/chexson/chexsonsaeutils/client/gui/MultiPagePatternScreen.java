/*
 * Lets callers read a screen's current page number through one method.
 */
package git.chexson.chexsonsaeutils.client.gui;

public interface MultiPagePatternScreen {
    int chexsonsaeutils$getCurrentPage();
}
