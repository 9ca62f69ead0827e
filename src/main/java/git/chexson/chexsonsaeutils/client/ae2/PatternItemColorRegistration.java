/*
 * Adds a dye tint to the four AE2 pattern items, gated by a compatibility config flag. register
 * takes the item color handler event, and getColor then supplies the tint for each layer of a
 * pattern that is drawn.
 */
package git.chexson.chexsonsaeutils.client.ae2;

import appeng.core.definitions.AEItems;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Registers the dye tint for AE2 pattern items when dyeable patterns are enabled.
 */
public final class PatternItemColorRegistration {
    private PatternItemColorRegistration() {
    }

    public static boolean shouldRegister() {
        return ChexsonsaeutilsCompatibilityConfig.featureEnabled(
                ChexsonsaeutilsCompatibilityConfig.DYEABLE_PATTERNS_ENABLED, "dyeablePatternsEnabled");
    }

    /**
     * Returns before registering when the feature is off, so no color handler is attached to these
     * items.
     */
    public static void register(RegisterColorHandlersEvent.Item event) {
        if (!shouldRegister()) {
            return;
        }
        event.register(PatternItemColorRegistration::getColor,
                new ItemLike[]{AEItems.CRAFTING_PATTERN, AEItems.PROCESSING_PATTERN,
                AEItems.STONECUTTING_PATTERN, AEItems.SMITHING_TABLE_PATTERN});
    }

    /**
     * Only tint layer 1 is colored. Every other layer, and any stack without a dyed color
     * component, gets -1, which means no tint. A stored rgb of 0x3366FF becomes 0xFF3366FF once
     * opaque sets the alpha byte.
     */
    private static int getColor(ItemStack stack, int tintIndex) {
        if (tintIndex != 1) {
            return -1;
        }
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        if (color == null) {
            return -1;
        }
        return FastColor.ARGB32.opaque(color.rgb());
    }
}
