/*
 * Defines the matter mass encoded pattern item and builds stacks of it. The item plugs into AE2's
 * encoded pattern base with a decoder that wraps the item key in MatterMassPatternDetails, and
 * with a tooltip source for patterns that fail to decode. A filled stack is made from the
 * registered item and then written by MatterMassPatternDetails.encode.
 */
package git.chexson.chexsonsaeutils.crafting.mattermass;

import appeng.api.crafting.EncodedPatternDecoder;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.EncodedPatternItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MatterMassPatternItem extends EncodedPatternItem<MatterMassPatternDetails> {
    public MatterMassPatternItem(Item.Properties properties) {
        super(
                properties,
                new EncodedPatternDecoder<>() {
                    @Override
                    public MatterMassPatternDetails
                    decode(AEItemKey what, Level level) {
                        return new MatterMassPatternDetails(what);
                    }
                },
                MatterMassPatternDetails::getInvalidPatternTooltip
        );
    }

    public static MatterMassPatternItem createItem() {
        // Each pattern stack holds a single item, so every encoded pattern stays separate.
        return new MatterMassPatternItem(new Item.Properties().stacksTo(1));
    }

    public static ItemStack createPatternStack(
            List<GenericStack> sparseInputs,
            List<GenericStack> sparseOutputs,
            UUID massUuid
    ) {
        // The item is read through the registration supplier, so this depends on the deferred item
        // having been registered.
        var stack = new ItemStack(MatterMassPatternRegistration.MATTER_MASS_PATTERN_ITEM.get());
        MatterMassPatternDetails.encode(stack, sparseInputs, sparseOutputs, massUuid);
        return stack;
    }
}
