/*
 * Pairs a slot index with its display state and a draft that may be null; the accessor is
 * redeclared only to carry @Nullable.
 */
package git.chexson.chexsonsaeutils.pattern.replacement;

import org.jetbrains.annotations.Nullable;

public record ProcessingSlotRuleStatus(
        int slotIndex,
        ProcessingSlotRuleVisualState visualState,
        @Nullable ProcessingSlotRuleDraft visibleDraft) {

    @Nullable
    public ProcessingSlotRuleDraft visibleDraft() {
        return visibleDraft;
    }
}
