/*
 * Checks the item colour handlers for AE2 patterns through the client's ItemColors. A dyed
 * processing pattern is tinted on layer 1 only, and an undyed crafting pattern gets no tint. With
 * the dyeable-patterns option off, registering the handler on a fresh ItemColors gives the dyed
 * stack no tint either.
 */
package git.chexson.chexsonsaeutils.client.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.core.definitions.AEItems;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.junit.jupiter.api.Test;

/** AE2's encoded patterns take the colour they were dyed, on their tinted layer. */
class PatternItemColorTest {
    @Test
    void aDyedPatternIsTintedOnLayerOneWhileDyeablePatternsAreOnAndNotWhileOff() {
        TestGame.withServer(server -> {
            var dyed = new ItemStack(AEItems.PROCESSING_PATTERN);
            // The dye is 0x3366CC with its tooltip flag set. The expected tint adds full alpha,
            // giving 0xFF3366CC.
            dyed.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC, true));
            var colors = server.client().getItemColors();
            assertEquals(0xFF3366CC, colors.getColor(dyed, 1), "the dye, made opaque");
            // -1 (0xFFFFFFFF, opaque white) is what ItemColors returns when no tint applies, which
            // leaves the texture unchanged.
            assertEquals(-1, colors.getColor(dyed, 0), "other layers stay as drawn");
            assertEquals(-1, colors.getColor(new ItemStack(AEItems.CRAFTING_PATTERN), 1), "an undyed pattern keeps its look");

            // The option is a shared static value, so the finally block turns it back on for any
            // test that runs later.
            ChexsonsaeutilsCompatibilityConfig.DYEABLE_PATTERNS_ENABLED.set(false);
            try {
                // A new ItemColors holds no handlers, so the result shows only what register adds
                // while the option is off.
                var off = new ItemColors();
                PatternItemColorRegistration.register(new RegisterColorHandlersEvent.Item(off));
                assertEquals(-1, off.getColor(dyed, 1));
            } finally {
                ChexsonsaeutilsCompatibilityConfig.DYEABLE_PATTERNS_ENABLED.set(true);
            }
        });
    }
}
