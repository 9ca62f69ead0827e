/*
 * Pairs a matrix slot index with its real item stack, encoded as a var-int slot followed by an
 * optional stack so an empty stack can be sent.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record PatternMatrixRealStack(
        int slot,
        ItemStack stack
) {
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixRealStack> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixRealStack::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, PatternMatrixRealStack::stack,
            PatternMatrixRealStack::new
    );
}
