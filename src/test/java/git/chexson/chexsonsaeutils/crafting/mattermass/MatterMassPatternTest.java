/*
 * Checks matter-mass pattern items: encoding, persistence, decoding into pattern details, and the
 * tooltip shown for broken patterns. A pattern stack is created from slot lists and a mass UUID,
 * saved to NBT and parsed back, sent through the item stream codec, and then decoded. The test
 * compares the stored definition and the decoded inputs and outputs. A second test checks that an
 * undecodable stack and a bare item both fall back to the invalid-pattern tooltip.
 */
package git.chexson.chexsonsaeutils.crafting.mattermass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.TestGame;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

class MatterMassPatternTest {
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);
    private static final AEItemKey GOLD = AEItemKey.of(Items.GOLD_INGOT);

    @Test
    void aPatternStackDecodesToItsSlotsAndMassAfterASaveAndASync() {
        var level = TestGame.level();
        var water = AEFluidKey.of(Fluids.WATER);
        // Includes an empty slot, a fluid, and iron in two separate slots, so that dropping nulls
        // and merging equal keys can both be observed after decoding.
        var inputs = Arrays.asList(new GenericStack(IRON, 2), null, new GenericStack(water, 500), new GenericStack(IRON, 1));
        var outputs = Arrays.asList(null, new GenericStack(GOLD, 1));
        var mass = UUID.randomUUID();
        var stack = MatterMassPatternItem.createPatternStack(inputs, outputs, mass);

        // Saving to NBT, parsing, and then a stream encode and decode mirror a disk save followed
        // by a network sync. The decoded pattern must survive both.
        var saved = ItemStack.parseOptional(RegistryAccess.BUILT_IN, (CompoundTag) stack.save(RegistryAccess.BUILT_IN));
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ItemStack.STREAM_CODEC.encode(buf, saved);
        var details = assertInstanceOf(MatterMassPatternDetails.class,
                PatternDetailsHelper.decodePattern(ItemStack.STREAM_CODEC.decode(buf), level));

        // The stored definition keeps the raw slot lists, nulls included, together with the mass
        // UUID.
        assertEquals(new EncodedMatterMassPattern(inputs, outputs, mass),
                details.getDefinition().get(MatterMassPatternRegistration.ENCODED_MATTER_MASS_PATTERN.get()));
        // Iron's 2 and 1 are merged into one input with multiplier 3, and the null slot
        // disappears, which leaves two inputs.
        assertEquals(List.of(IRON + " x3", water + " x500"), Arrays.stream(details.getInputs())
                .map(input -> input.getPossibleInputs()[0].what() + " x" + input.getMultiplier()).toList());
        assertEquals(List.of(new GenericStack(GOLD, 1)), details.getOutputs());
    }

    @Test
    void aBrokenPatternShowsTheInvalidPatternTooltipWithWhatItStillReads() {
        var level = TestGame.level();
        // A pattern with no outputs does not decode. Its tooltip still marks it invalid and lists
        // the input it could read as "2 x" the iron name.
        var noOutputs = MatterMassPatternItem.createPatternStack(List.of(new GenericStack(IRON, 2)), List.of(),
                UUID.randomUUID());
        assertNull(PatternDetailsHelper.decodePattern(noOutputs, level));
        String name = noOutputs.getHoverName().getString();
        assertEquals(List.of(name, "Invalid Pattern", "With: 2 x " + IRON.getDisplayName().getString()), lines(noOutputs));
        // A pattern item with no encoded data shows only its name and the invalid line.
        assertEquals(List.of(name, "Invalid Pattern"),
                lines(new ItemStack(MatterMassPatternRegistration.MATTER_MASS_PATTERN_ITEM.get())));
    }

    /**
     * Collects the tooltip text without a player, using a flag supplier that always returns false.
     */
    private static List<String> lines(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.of(TestGame.level()), null, () -> false).stream()
                .map(Component::getString).toList();
    }
}
