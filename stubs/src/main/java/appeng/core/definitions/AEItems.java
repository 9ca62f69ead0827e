// Stand-in for AE2's appeng.core.definitions.AEItems: AE2's items this mod's code and tests name, registered when AE2
// loads; AE2's encoded patterns decode through PatternDetailsHelper from then on.
package appeng.core.definitions;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.core.AppEng;
import appeng.crafting.pattern.CraftingPatternItem;
import appeng.items.misc.WrappedGenericStack;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AEItems {
    public static final CraftingPatternItem CRAFTING_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("crafting_pattern"), new CraftingPatternItem(new Item.Properties().stacksTo(1)));
    public static final WrappedGenericStack WRAPPED_GENERIC_STACK = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("wrapped_generic_stack"), new WrappedGenericStack(new Item.Properties().stacksTo(1)));

    static {
        PatternDetailsHelper.registerDecoder(new IPatternDetailsDecoder() {
            @Override
            public boolean isEncodedPattern(ItemStack stack) {
                return stack.getItem() instanceof CraftingPatternItem;
            }

            @Override
            public @Nullable IPatternDetails decodePattern(AEItemKey what, Level level) {
                return what.getItem() instanceof CraftingPatternItem item ? item.decode(what, level) : null;
            }
        });
    }

    private AEItems() {}
}
