// Stand-in for AE2's appeng.api.crafting.PatternDetailsHelper: the registered pattern decoders.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    /**
     * The list starts empty in this stub, while AE2 registers its own pattern decoder in it at
     * startup.
     */
    private static final List<IPatternDetailsDecoder> DECODERS = new CopyOnWriteArrayList<>();

    private PatternDetailsHelper() {}

    public static void registerDecoder(IPatternDetailsDecoder decoder) {
        DECODERS.add(decoder);
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        for (IPatternDetailsDecoder decoder : DECODERS) if (decoder.isEncodedPattern(stack)) return true;
        return false;
    }

    /** The first registered decoder that knows the stack decodes it; null when none does. */
    public static @Nullable IPatternDetails decodePattern(ItemStack stack, Level level) {
        for (IPatternDetailsDecoder decoder : DECODERS) {
            if (decoder.isEncodedPattern(stack)) return decoder.decodePattern(AEItemKey.of(stack), level);
        }
        return null;
    }
}
