// Stand-in for AE2's appeng.items.misc.WrappedGenericStack: an item that stands for a stack of any key (a fluid, say)
// wherever an item stack is needed, such as a slot's icon.
package appeng.items.misc;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEComponents;
import appeng.core.definitions.AEItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WrappedGenericStack extends Item {
    public WrappedGenericStack(Properties properties) {
        super(properties);
    }

    public static ItemStack wrap(AEKey what, long amount) {
        ItemStack stack = new ItemStack(AEItems.WRAPPED_GENERIC_STACK);
        stack.set(AEComponents.WRAPPED_STACK, new GenericStack(what, amount));
        return stack;
    }
}
