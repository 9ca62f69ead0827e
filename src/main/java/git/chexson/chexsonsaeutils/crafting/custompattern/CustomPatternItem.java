package git.chexson.chexsonsaeutils.crafting.custompattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * An encoded custom pattern: a processing pattern whose inputs and outputs travel in the item's
 * {@link CustomPatternRegistration#ENCODED_CUSTOM_PATTERN} component.
 */
public class CustomPatternItem extends Item {
    public CustomPatternItem(Item.Properties properties) {
        super(properties);
    }

    /** The registered item; an encoded pattern does not stack. */
    public static CustomPatternItem createItem() {
        return new CustomPatternItem(new Item.Properties().stacksTo(1));
    }

    public ItemStack encode(List<GenericStack> inputs, List<GenericStack> outputs) {
        ItemStack stack = new ItemStack(this);
        stack.set(CustomPatternRegistration.ENCODED_CUSTOM_PATTERN.get(), new EncodedCustomPattern(inputs, outputs));
        return stack;
    }

    /**
     * The pattern the key's component describes; null when it has none, or lacks inputs or outputs.
     */
    @Nullable
    public IPatternDetails decode(AEItemKey what, Level level) {
        EncodedCustomPattern encoded = what.get(CustomPatternRegistration.ENCODED_CUSTOM_PATTERN.get());
        if (encoded == null || encoded.inputs().isEmpty() || encoded.outputs().isEmpty()) {
            return null;
        }
        return new Details(what, encoded);
    }

    private record Details(AEItemKey getDefinition, EncodedCustomPattern encoded) implements IPatternDetails {
        @Override
        public IInput[] getInputs() {
            return encoded.inputs().stream().map(Input::new).toArray(IInput[]::new);
        }

        @Override
        public List<GenericStack> getOutputs() {
            return encoded.outputs();
        }
    }

    /** One encoded input: exactly its key, in its amount, once per firing. */
    private record Input(GenericStack stack) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {stack};
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return stack.what().equals(input);
        }

        @Override
        @Nullable
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
