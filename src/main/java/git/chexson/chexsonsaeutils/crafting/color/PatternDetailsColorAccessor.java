/*
 * Exposes a pattern's color as an int, where -1 means no color is set.
 */
package git.chexson.chexsonsaeutils.crafting.color;

public interface PatternDetailsColorAccessor {
    int chexsonsaeutils$getColor();

    default boolean chexsonsaeutils$hasColor() {
        return this.chexsonsaeutils$getColor() != -1;
    }
}
