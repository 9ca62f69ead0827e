/*
 * Appends replacement hints to the input lines of processing-pattern item tooltips. onTooltip
 * skips stacks without replacement metadata and decodes the pattern. When the pattern is
 * replacement-aware, it passes the existing tooltip lines, the pattern's own tooltip model and its
 * per-key hints to appendInputHints. That method rebuilds the text each input line should have and
 * appends the hint to the matching line in place.
 */
package git.chexson.chexsonsaeutils.client.gui.tooltip;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.crafting.PatternDetailsTooltip;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;
import appeng.api.stacks.GenericStack;
import appeng.core.localization.GuiText;

import git.chexson.chexsonsaeutils.pattern.replacement.ProcessingPatternReplacementPersistence;
import git.chexson.chexsonsaeutils.pattern.replacement.ReplacementAwarePattern;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ProcessingReplacementTooltips {
    /**
     * Shared instance, used here only to check a stack's metadata before decoding it.
     */
    private static final ProcessingPatternReplacementPersistence PERSISTENCE = new ProcessingPatternReplacementPersistence();

    private ProcessingReplacementTooltips() {
    }

    public static void onTooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        // The player supplies the level for decoding, so tooltips built without a player are left
        // unchanged.
        if (player == null || !PERSISTENCE.hasReplacementMetadata(event.getItemStack())) {
            return;
        }
        IPatternDetails details = PatternDetailsHelper.decodePattern(event.getItemStack(), player.level());
        if (details instanceof ReplacementAwarePattern replacement) {
            appendInputHints(event.getToolTip(), replacement.getTooltip(player.level(), event.getFlags()),
                    replacement.inputReplacementHints());
        }
    }

    public static void appendInputHints(List<Component> lines, PatternDetailsTooltip details,
            Map<AEKey, Component> hints) {
        int cursor = 0;
        // cursor only moves forward, so inputs are matched to lines in order, and two inputs with
        // identical text attach to successive lines rather than the same one.
        for (int inputIndex = 0; inputIndex < details.getInputs().size(); inputIndex++) {
            GenericStack input = details.getInputs().get(inputIndex);
            var hint = hints.get(input.what());
            // Rebuilds the rendered text: the first input gets the With label plus ": ", later
            // ones get the And label between spaces. For example, 64 of an item becomes "<With>:
            // 64 x <name>".
            String prefix = inputIndex == 0 ? GuiText.With.text().getString() + ": "
                    : " " + GuiText.And.text().getString() + " ";
            String entry = input.what().getDisplayName().getString();
            if (input.amount() > 0) {
                entry = input.what().getType().formatAmount(input.amount(), AmountFormat.FULL) + " x " + entry;
            }
            String expected = prefix + entry;
            // An input with no matching line is skipped and leaves cursor unchanged; a match
            // advances cursor even without a hint, so later inputs cannot claim that line.
            for (int line = cursor; line < lines.size(); line++) {
                if (!lines.get(line).getString().equals(expected)) {
                    continue;
                }
                if (hint != null) {
                    lines.set(line, lines.get(line).copy().append(hint));
                }
                cursor = line + 1;
                break;
            }
        }
    }
}
