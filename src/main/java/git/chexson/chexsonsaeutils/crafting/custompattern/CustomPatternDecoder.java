/*
 * Singleton AE2 pattern decoder that recognizes stacks whose item is a CustomPatternItem and
 * leaves the actual decoding to that item. isEncodedPattern tests a stack by its item type, and
 * decodePattern turns a key plus a level into pattern details.
 */
package git.chexson.chexsonsaeutils.crafting.custompattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.stacks.AEItemKey;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CustomPatternDecoder implements IPatternDetailsDecoder {
    public static final CustomPatternDecoder INSTANCE = new CustomPatternDecoder();

    private CustomPatternDecoder() {
    }

    @Override
    public boolean isEncodedPattern(ItemStack stack) {
        return stack.getItem() instanceof CustomPatternItem;
    }

    @Override
    @Nullable
    public IPatternDetails decodePattern(AEItemKey what, Level level) {
        // A null level or key, or a key for any other item, yields null, so non-custom keys never
        // produce a pattern here.
        if (level == null || what == null || !(what.getItem() instanceof CustomPatternItem item)) {
            return null;
        }

        return item.decode(what, level);
    }
}
