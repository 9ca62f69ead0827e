// Stand-in for AE2's appeng.core.definitions.AEItems: AE2's items this mod's code and tests name (its encoded crafting,
// processing, stonecutting and smithing table patterns, wrapped generic stacks, upgrade cards) and other mods name by
// id, registered when AE2 loads; AE2's encoded crafting and processing patterns decode through PatternDetailsHelper
// from then on.
package appeng.core.definitions;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.core.AppEng;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.CraftingPatternItem;
import appeng.crafting.pattern.EncodedPatternItem;
import appeng.items.misc.WrappedGenericStack;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AEItems {
    public static final CraftingPatternItem CRAFTING_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("crafting_pattern"), new CraftingPatternItem(new Item.Properties().stacksTo(1)));
    /** The item of encoded processing patterns; its stacks carry an EncodedProcessingPattern component. */
    public static final EncodedPatternItem<AEProcessingPattern> PROCESSING_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("processing_pattern"), new EncodedPatternItem<>(new Item.Properties(), (what, level) ->
                    new AEProcessingPattern(what, Objects.requireNonNull(what.get(AEComponents.ENCODED_PROCESSING_PATTERN),
                            "not an encoded processing pattern")), null));
    /**
     * This and the smithing table pattern are plain items in this stub, so the decoder below does
     * not treat them as encoded patterns, whereas AE2 decodes them like its other patterns.
     */
    public static final Item STONECUTTING_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("stonecutting_pattern"), new Item(new Item.Properties()));
    public static final Item SMITHING_TABLE_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("smithing_table_pattern"), new Item(new Item.Properties()));
    public static final WrappedGenericStack WRAPPED_GENERIC_STACK = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("wrapped_generic_stack"), new WrappedGenericStack(new Item.Properties().stacksTo(1)));
    public static final ItemDefinition<Item> CRAFTING_CARD = card("crafting_card");
    public static final ItemDefinition<Item> FUZZY_CARD = card("fuzzy_card");
    public static final ItemDefinition<Item> REDSTONE_CARD = card("redstone_card");
    public static final ItemDefinition<Item> SPEED_CARD = card("speed_card");
    public static final ItemDefinition<Item> CAPACITY_CARD = card("capacity_card");

    static {
        PatternDetailsHelper.registerDecoder(new IPatternDetailsDecoder() {
            @Override
            public boolean isEncodedPattern(ItemStack stack) {
                return stack.getItem() instanceof CraftingPatternItem || stack.getItem() == PROCESSING_PATTERN;
            }

            @Override
            public @Nullable IPatternDetails decodePattern(AEItemKey what, Level level) {
                if (what.getItem() == PROCESSING_PATTERN) return PROCESSING_PATTERN.decode(what, level);
                return what.getItem() instanceof CraftingPatternItem item ? item.decode(what, level) : null;
            }
        });
    }

    private AEItems() {}

    private static ItemDefinition<Item> card(String name) {
        var id = AppEng.makeId(name);
        return new ItemDefinition<>(Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties())));
    }
}
