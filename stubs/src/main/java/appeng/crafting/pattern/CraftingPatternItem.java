// Stand-in for AE2's appeng.crafting.pattern.CraftingPatternItem: the encoded crafting pattern item; its stacks carry
// an EncodedCraftingPattern component, which decodes into a crafting pattern.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEComponents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;

public class CraftingPatternItem extends EncodedPatternItem<AECraftingPattern> {
    public CraftingPatternItem(Properties properties) {
        super(properties, (what, level) -> new AECraftingPattern(what,
                Objects.requireNonNull(what.get(AEComponents.ENCODED_CRAFTING_PATTERN), "not an encoded crafting pattern")), null);
    }

    /** A pattern stack of this item that crafts {@code result} from the filled slots of {@code grid}. */
    public ItemStack encode(ItemStack[] grid, ItemStack result) {
        ItemStack stack = new ItemStack(this);
        stack.set(AEComponents.ENCODED_CRAFTING_PATTERN, new EncodedCraftingPattern(
                Arrays.stream(grid).filter(input -> !input.isEmpty()).map(AEItemKey::of).map(Objects::requireNonNull).toList(),
                Objects.requireNonNull(AEItemKey.of(result)), result.getCount()));
        return stack;
    }
}
