// Stand-in for AE2's appeng.api.crafting.IPatternDetailsDecoder: turns encoded pattern items into pattern details.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetailsDecoder {
    boolean isEncodedPattern(ItemStack stack);

    @Nullable IPatternDetails decodePattern(AEItemKey what, Level level);
}
