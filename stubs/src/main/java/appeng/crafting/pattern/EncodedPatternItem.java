// Stand-in for AE2's appeng.crafting.pattern.EncodedPatternItem: an item whose stacks carry an encoded pattern; it
// decodes them into the pattern's details and shows the pattern as what it makes.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class EncodedPatternItem<T extends IPatternDetails> extends Item {
    protected EncodedPatternItem(Properties properties) {
        super(properties);
    }

    /** The pattern the stack encodes; null when it carries none. */
    public abstract @Nullable T decode(ItemStack stack, Level level);

    /** What the encoded pattern makes, or an empty stack when the stack carries no pattern. */
    public abstract ItemStack getOutput(ItemStack stack);
}
