// Stand-in for AE2's appeng.api.crafting.InvalidPatternTooltipStrategy: what the tooltip of a pattern that does not
// decode still lists (null: nothing), given why it failed.
package appeng.api.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface InvalidPatternTooltipStrategy {
    @Nullable PatternDetailsTooltip getTooltip(ItemStack stack, Level level, @Nullable Exception cause, TooltipFlag flags);
}
