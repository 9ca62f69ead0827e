/*
 * Recognizes and decodes matter mass pattern items for AE2's pattern system through a stateless
 * singleton that hands the actual decoding to the pattern item itself. Recognition goes only by
 * item type, not by whether the stack carries encoded data.
 */
package git.chexson.chexsonsaeutils.crafting.mattermass;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.stacks.AEItemKey;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MatterMassPatternDecoder implements IPatternDetailsDecoder {

    public static final MatterMassPatternDecoder INSTANCE = new MatterMassPatternDecoder();

    private MatterMassPatternDecoder() {
    }

    @Override
    public boolean isEncodedPattern(ItemStack stack) {
        return stack.getItem() instanceof MatterMassPatternItem;
    }

    @Nullable
    @Override
    public IPatternDetails decodePattern(AEItemKey what, Level level) {
        // A null key or a null level yields no pattern instead of an exception, and so does a key
        // for any other item.
        if (level == null || what == null) {
            return null;
        } else if (what.getItem() instanceof MatterMassPatternItem patternItem) {
            return patternItem.decode(what, level);
        } else {
            return null;
        }
    }
}
