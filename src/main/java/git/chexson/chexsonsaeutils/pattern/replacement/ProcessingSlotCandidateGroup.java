/*
 * Holds a tag id with its item ids, which List.copyOf stores as an unmodifiable copy that rejects
 * null ids.
 */
package git.chexson.chexsonsaeutils.pattern.replacement;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record ProcessingSlotCandidateGroup(ResourceLocation tagId, List<ResourceLocation> itemIds) {
    public ProcessingSlotCandidateGroup {
        itemIds = List.copyOf(itemIds);
    }
}
