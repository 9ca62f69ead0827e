/*
 * Checks the mixin plugin's shouldApplyMixin decision: the two mixins tied to optional mods are
 * skipped when those mods are absent and applied when the run loads them, while an ordinary mixin
 * still applies without them.
 */
package git.chexson.chexsonsaeutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The mixins that link an optional mod's classes apply only with that mod. */
class MixinPluginTest {
    private static final String NEOECOAE_MIXIN = "git.chexson.chexsonsaeutils.mixin.neoecoae.NeoEcoInventoryHandlerMixin";
    private static final String AE2CT_MIXIN = "git.chexson.chexsonsaeutils.mixin.ae2ct.AE2CraftingPlanSummaryJobGuardMixin";
    private final ChexsonsaeutilsMixinPlugin plugin = new ChexsonsaeutilsMixinPlugin();

    /**
     * Boots the shared game before asking, so the loaded mod set is fixed when the plugin decides.
     */
    private boolean applies(String mixin) {
        TestGame.game();
        return plugin.shouldApplyMixin("target", mixin);
    }

    @Test
    void withoutTheirModsTheyAreSkippedAndTheOthersApply() {
        assertFalse(applies(NEOECOAE_MIXIN));
        assertFalse(applies(AE2CT_MIXIN));
        assertTrue(applies("git.chexson.chexsonsaeutils.mixin.ae2.storage.InventoryExactStorageMixin"));
    }

    /**
     * The tag puts this test among those run with the optional mods loaded, as set up by TestGame.
     */
    @Test
    @Tag(TestGame.MODS_TAG)
    void withTheirModsTheyApply() {
        assertTrue(applies(NEOECOAE_MIXIN));
        assertTrue(applies(AE2CT_MIXIN));
    }
}
