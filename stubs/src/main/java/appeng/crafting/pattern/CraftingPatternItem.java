// Stand-in for AE2's appeng.crafting.pattern.CraftingPatternItem: the encoded crafting pattern item; its stacks carry
// an EncodedCraftingPattern component.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEComponents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftingPatternItem extends EncodedPatternItem<AECraftingPattern> {
    public CraftingPatternItem(Properties properties) {
        super(properties);
    }

    /** A pattern stack of this item that crafts {@code result} from the filled slots of {@code grid}. */
    public ItemStack encode(ItemStack[] grid, ItemStack result) {
        ItemStack stack = new ItemStack(this);
        stack.set(AEComponents.ENCODED_CRAFTING_PATTERN, new EncodedCraftingPattern(
                Arrays.stream(grid).filter(input -> !input.isEmpty()).map(AEItemKey::of).map(Objects::requireNonNull).toList(),
                Objects.requireNonNull(AEItemKey.of(result)), result.getCount()));
        return stack;
    }

    @Override
    public @Nullable AECraftingPattern decode(ItemStack stack, Level level) {
        EncodedCraftingPattern encoded = stack.get(AEComponents.ENCODED_CRAFTING_PATTERN);
        return stack.getItem() != this || encoded == null ? null : new AECraftingPattern(AEItemKey.of(stack), encoded);
    }

    @Override
    public ItemStack getOutput(ItemStack stack) {
        EncodedCraftingPattern encoded = stack.get(AEComponents.ENCODED_CRAFTING_PATTERN);
        return encoded == null ? ItemStack.EMPTY : encoded.result().toStack(encoded.resultCount());
    }
}
