/*
 * Describes one matrix slot's display stack, status and reason codes and search terms, with a
 * codec for sending it and a content comparison that ignores stack size.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record PatternMatrixEntry(
        int slot,
        ItemStack displayStack,
        int statusCode,
        int reasonCode,
        PatternMatrixSearchTerms searchTerms
) {
    /**
     * OPTIONAL_STREAM_CODEC allows an empty display stack, which is how a cleared slot travels.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixEntry::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, PatternMatrixEntry::displayStack,
            ByteBufCodecs.VAR_INT, PatternMatrixEntry::statusCode,
            ByteBufCodecs.VAR_INT, PatternMatrixEntry::reasonCode,
            PatternMatrixSearchTerms.STREAM_CODEC, PatternMatrixEntry::searchTerms,
            (slot, displayStack, statusCode, reasonCode, searchTerms) -> new PatternMatrixEntry(
                    slot, displayStack, statusCode, reasonCode, searchTerms
            )
    );

    /**
     * Shorthand for an entry with no search terms.
     */
    public PatternMatrixEntry(int slot, ItemStack displayStack, int statusCode, int reasonCode) {
        this(slot, displayStack, statusCode, reasonCode, PatternMatrixSearchTerms.EMPTY);
    }

    /**
     * Compares slot, codes, search terms, item and components but not count, so 1 and 64 of the
     * same item count as the same content.
     */
    public boolean sameContent(PatternMatrixEntry other) {
        return other != null
                && other.slot == this.slot
                && other.statusCode == this.statusCode
                && other.reasonCode == this.reasonCode
                && other.searchTerms.equals(this.searchTerms)
                && ItemStack.isSameItemSameComponents(other.displayStack, this.displayStack);
    }
}
