/*
 * Holds the mod identifier string shared across the code; the class cannot be instantiated.
 */
package git.chexson.chexsonsaeutils.modid;

public final class ModIds {
    public static final String MODID = "chexsonsaeutils";

    private ModIds() {
    }
}
