/*
 * Shared constants for the emitter: its registry path, the menu and screen binding keys, and a
 * capacity of 64 slots. The private constructor keeps the class from being instantiated.
 */
package git.chexson.chexsonsaeutils.parts.automation.model;

public final class MultiLevelEmitterDefinition {
    public static final String REGISTRY_PATH = "multi_level_emitter";
    public static final String MENU_BINDING_KEY = "multi_level_emitter_menu";
    public static final String SCREEN_BINDING_KEY = "multi_level_emitter_screen";
    public static final int SLOT_CAPACITY = 64;

    private MultiLevelEmitterDefinition() {
    }
}
