package git.chexson.chexsonsaeutils.pattern.replacement;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * A decoded processing pattern whose input slots may carry replacement rules. Its tooltip lists the inputs
 * as any pattern's does; the hints say which inputs may be replaced and by what.
 */
public interface ReplacementAwarePattern extends IPatternDetails {
    /**
     * The hint shown after each input's tooltip line, by the input's key. Inputs without a rule have no
     * entry, so a pattern without rules gives an empty map.
     */
    Map<AEKey, Component> inputReplacementHints();
}
