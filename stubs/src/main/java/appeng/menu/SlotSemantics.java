// Stand-in for AE2's appeng.menu.SlotSemantics: the slot groups this mod's menus use.
package appeng.menu;

/**
 * Holds only eight of the slot groups that AE2's SlotSemantics defines.
 */
public final class SlotSemantics {
    public static final SlotSemantic CONFIG = new SlotSemantic("CONFIG");
    public static final SlotSemantic ENCODED_PATTERN = new SlotSemantic("ENCODED_PATTERN");
    public static final SlotSemantic UPGRADE = new SlotSemantic("UPGRADE");
    public static final SlotSemantic MACHINE_OUTPUT = new SlotSemantic("MACHINE_OUTPUT");
    public static final SlotSemantic PROCESSING_INPUTS = new SlotSemantic("PROCESSING_INPUTS");
    public static final SlotSemantic PROCESSING_OUTPUTS = new SlotSemantic("PROCESSING_OUTPUTS");
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY");
    public static final SlotSemantic PLAYER_HOTBAR = new SlotSemantic("PLAYER_HOTBAR");

    private SlotSemantics() {}
}
