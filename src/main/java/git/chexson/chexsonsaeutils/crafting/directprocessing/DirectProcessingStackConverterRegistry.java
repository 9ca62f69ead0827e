package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the stacks recipes hold into AE2 generic stacks. Item stacks, fluid stacks and generic stacks are always
 * converted; the converters of optional mods are tried after them, in order.
 */
public final class DirectProcessingStackConverterRegistry {
    private static final DirectProcessingStackConverterRegistry BUILTINS = new DirectProcessingStackConverterRegistry(List.of());

    private final List<StackConverter> converters;

    public DirectProcessingStackConverterRegistry(List<StackConverter> converters) {
        this.converters = List.copyOf(converters);
    }

    public static DirectProcessingStackConverterRegistry builtins() {
        return BUILTINS;
    }

    /**
     * Null for an empty stack or a value no converter knows.
     */
    @Nullable
    public GenericStack toGenericStack(@Nullable Object value) {
        if (value instanceof GenericStack stack) {
            return stack.amount() > 0L ? stack : null;
        }
        if (value instanceof ItemStack stack) {
            return stack.isEmpty() ? null : new GenericStack(AEItemKey.of(stack), stack.getCount());
        }
        if (value instanceof FluidStack stack) {
            return stack.isEmpty() ? null : new GenericStack(AEFluidKey.of(stack), stack.getAmount());
        }
        for (StackConverter converter : converters) {
            GenericStack converted = value == null ? null : converter.toGenericStack(value);
            if (converted != null) {
                return converted;
            }
        }
        return null;
    }

    /**
     * Converts the stacks of one mod's kind; null for anything else.
     */
    public interface StackConverter {
        @Nullable
        GenericStack toGenericStack(Object value);
    }
}
