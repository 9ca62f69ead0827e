// Stand-in for AE2's appeng.crafting.pattern.EncodedPatternItem: an item holding an encoded pattern; it decodes its key
// through its decoder (null when the pattern is broken), and its tooltip lists what the pattern produces and takes, or
// marks it invalid and lists what the invalid-pattern strategy still reads. It shows the pattern as what it makes.
package appeng.crafting.pattern;

import appeng.api.crafting.EncodedPatternDecoder;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.InvalidPatternTooltipStrategy;
import appeng.api.crafting.PatternDetailsTooltip;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AmountFormat;
import appeng.api.stacks.GenericStack;
import appeng.core.localization.GuiText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EncodedPatternItem<T extends IPatternDetails> extends Item {
    private final EncodedPatternDecoder<T> decoder;
    private final @Nullable InvalidPatternTooltipStrategy invalidPatternTooltip;

    public EncodedPatternItem(Properties properties, EncodedPatternDecoder<T> decoder,
            @Nullable InvalidPatternTooltipStrategy invalidPatternTooltip) {
        super(properties);
        this.decoder = decoder;
        this.invalidPatternTooltip = invalidPatternTooltip;
    }

    public @Nullable T decode(AEItemKey what, Level level) {
        if (what == null || what.getItem() != this) return null;
        try {
            return decoder.decode(what, level);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * What the pattern makes, read from the stack alone (a slot drawing it has no level to decode with); empty when the
     * pattern cannot be decoded so, or makes no item.
     */
    public ItemStack getOutput(ItemStack stack) {
        T details = decode(AEItemKey.of(stack), null);
        GenericStack output = details == null || details.getOutputs().isEmpty() ? null : details.getPrimaryOutput();
        return output != null && output.what() instanceof AEItemKey item
                ? item.toStack((int) Math.min(Integer.MAX_VALUE, output.amount())) : ItemStack.EMPTY;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
        Level level = context.level();
        if (level == null) return;
        PatternDetailsTooltip tooltip;
        try {
            tooltip = decoder.decode(AEItemKey.of(stack), level).getTooltip(level, flags);
        } catch (Exception e) {
            lines.add(GuiText.InvalidPattern.text().withStyle(ChatFormatting.RED));
            tooltip = invalidPatternTooltip == null ? null : invalidPatternTooltip.getTooltip(stack, level, e, flags);
            if (tooltip == null) return;
        }
        tooltip.getOutputs().forEach(output -> lines.add(GuiText.Produces.text(amount(output), output.what().getDisplayName())));
        // The first input line reads "With: 2 x Iron Ingot", the later ones " And 2 x Iron Ingot"; no amount, no "N x ".
        for (int i = 0; i < tooltip.getInputs().size(); i++) {
            GenericStack input = tooltip.getInputs().get(i);
            String entry = (input.amount() > 0 ? amount(input) + " x " : "") + input.what().getDisplayName().getString();
            lines.add(Component.literal((i == 0 ? GuiText.With.text().getString() + ": " : " " + GuiText.And.text().getString() + " ") + entry));
        }
    }

    private static String amount(GenericStack stack) {
        return stack.what().formatAmount(stack.amount(), AmountFormat.FULL);
    }
}
