/*
 * Exposes, through one accessor, a nested map from item keys to per-key long amounts.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import java.util.Map;

public interface SelectedInputsPlan {
    Map<AEItemKey, Map<AEKey, Long>> chexsonsaeutils$dyeableSelectedPatternInputs();
}
