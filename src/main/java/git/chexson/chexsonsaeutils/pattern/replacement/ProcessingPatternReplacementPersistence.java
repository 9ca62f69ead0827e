package git.chexson.chexsonsaeutils.pattern.replacement;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Reads the replacement rules an encoded processing pattern's stack carries: for each input slot that has one,
 * the candidate group (a tag and the items of it) that may stand in for the encoded input. The rules live in the
 * stack's custom data (a list of slot, tag and item ids), beside whatever else it holds.
 */
public final class ProcessingPatternReplacementPersistence {
    static final String RULES = "chexsonsaeutils_replacements";

    /**
     * True when the stack carries at least one rule. Tooltips check this before decoding, so stacks without
     * rules never have a pattern decoded.
     */
    public boolean hasReplacementMetadata(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && !data.copyTag().getList(RULES, Tag.TAG_COMPOUND).isEmpty();
    }

    /** The rules by input slot, in slot order; empty when the stack carries none. */
    public Map<Integer, ProcessingSlotCandidateGroup> read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return Map.of();
        }
        Map<Integer, ProcessingSlotCandidateGroup> rules = new TreeMap<>();
        ListTag list = data.copyTag().getList(RULES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag rule = list.getCompound(i);
            ListTag items = rule.getList("items", Tag.TAG_STRING);
            List<ResourceLocation> itemIds = new ArrayList<>(items.size());
            for (int item = 0; item < items.size(); item++) {
                itemIds.add(ResourceLocation.parse(items.getString(item)));
            }
            rules.put(rule.getInt("slot"),
                    new ProcessingSlotCandidateGroup(ResourceLocation.parse(rule.getString("tag")), itemIds));
        }
        return Collections.unmodifiableMap(rules);
    }

    /**
     * The hints of a pattern decoded from a stack with rules: each ruled input slot's first candidate key gets
     * " (or any of #tag, N items)". A rule for a slot the pattern does not have is skipped.
     */
    public Map<AEKey, Component> inputReplacementHints(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        Map<AEKey, Component> hints = new LinkedHashMap<>();
        read(pattern.getDefinition().toStack()).forEach((slot, group) -> {
            if (slot < 0 || slot >= inputs.length || inputs[slot].getPossibleInputs().length == 0) {
                return;
            }
            hints.put(inputs[slot].getPossibleInputs()[0].what(), Component.translatable(
                    "gui.chexsonsaeutils.pattern.replacement_hint", group.tagId().toString(), group.itemIds().size())
                    .withStyle(ChatFormatting.GRAY));
        });
        return Collections.unmodifiableMap(hints);
    }
}
