/*
 * Checks that a processing pattern's tooltip gains a replacement hint only when the stack carries
 * replacement rules. It encodes one pattern, copies the stack, and attaches a one-rule list to the
 * copy as custom data. It then renders both tooltips for the client player as plain strings. The
 * expected ruled tooltip is the plain one with the translated hint appended to the redstone
 * input's line, so any other changed, added or removed line fails the comparison.
 */
package git.chexson.chexsonsaeutils.client.gui.tooltip;

import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.core.definitions.AEComponents;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedProcessingPattern;

import git.chexson.chexsonsaeutils.TestGame;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

/** A processing pattern's tooltip, with and without replacement rules on its inputs. */
class ProcessingReplacementTooltipsTest {
    @Test
    void aPatternCarryingRulesShowsTheHintOnItsRuledInputsLineAndOneWithoutShowsNone() {
        TestGame.withServer(server -> {
            var plain = new ItemStack(AEItems.PROCESSING_PATTERN);
            plain.set(AEComponents.ENCODED_PROCESSING_PATTERN, new EncodedProcessingPattern(
                    List.of(stack(Items.IRON_INGOT, 2), stack(Items.REDSTONE, 1)), List.of(stack(Items.DIAMOND, 1))));
            // The second input's rule as the stack carries it: the tag and its two items.
            var rule = new CompoundTag();
            // Slot 1 is the redstone, the second entry of the encoded inputs list.
            rule.putInt("slot", 1);
            rule.putString("tag", "c:dusts");
            var items = new ListTag();
            items.add(StringTag.valueOf("minecraft:redstone"));
            items.add(StringTag.valueOf("minecraft:glowstone_dust"));
            rule.put("items", items);
            var ruleList = new ListTag();
            ruleList.add(rule);
            var rules = new CompoundTag();
            // The tooltip code is expected to find the rules under this key in the stack's custom
            // data.
            rules.put("chexsonsaeutils_replacements", ruleList);
            // Copying keeps the plain stack untouched, so the two stacks share the encoded pattern
            // and differ only in custom data.
            var ruled = plain.copy();
            ruled.set(DataComponents.CUSTOM_DATA, CustomData.of(rules));

            var plainLines = tooltip(plain, server.client().player);
            // The hint's arguments are the rule's tag and its item count, which is 2 here because
            // the list holds two items.
            var hint = Component.translatable("gui.chexsonsaeutils.pattern.replacement_hint", "c:dusts", 2).getString();
            // This exact string must appear in the plain tooltip, and in the ruled one it must
            // gain the hint as a suffix.
            var redstone = " And 1 x " + stack(Items.REDSTONE, 1).what().getDisplayName().getString();
            assertTrue(plainLines.contains(redstone), "no hint without rules: " + plainLines);
            // The expected ruled tooltip is built by mapping only the redstone line, so the
            // assertion also proves that every other line is identical and in the same order.
            assertEquals(plainLines.stream().map(line -> line.equals(redstone) ? redstone + hint : line).toList(),
                    tooltip(ruled, server.client().player), "the hint follows the ruled second input only");
        });
    }

    /**
     * Flattens the tooltip to plain strings using the player's level and a flag lambda answering
     * false, so the comparison ignores styling.
     */
    private static List<String> tooltip(ItemStack stack, net.minecraft.world.entity.player.Player player) {
        return stack.getTooltipLines(Item.TooltipContext.of(player.level()), player, () -> false).stream()
                .map(Component::getString).toList();
    }
}
