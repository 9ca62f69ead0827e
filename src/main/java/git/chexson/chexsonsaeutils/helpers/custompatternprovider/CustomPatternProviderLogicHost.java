package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.helpers.patternprovider.PatternProviderLogicHost;

/**
 * A custom pattern provider, as a block entity or a part: its logic and its page count, which the upgrade menu
 * raises.
 */
public interface CustomPatternProviderLogicHost extends PatternProviderLogicHost {
    @Override
    CustomPatternProviderLogic getLogic();

    /** Pattern pages the provider has opened, each {@link CustomPatternProviderState#PATTERN_SLOTS_PER_PAGE} slots. */
    int getPages();

    /** Sets the page count (clamped to 1..max) and opens that many pages of slots. */
    void setPages(int pages);
}
