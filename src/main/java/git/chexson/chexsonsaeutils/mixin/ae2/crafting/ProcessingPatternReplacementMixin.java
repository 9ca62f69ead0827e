package git.chexson.chexsonsaeutils.mixin.ae2.crafting;

import appeng.api.stacks.AEKey;
import appeng.crafting.pattern.AEProcessingPattern;

import git.chexson.chexsonsaeutils.pattern.replacement.ProcessingPatternReplacementPersistence;
import git.chexson.chexsonsaeutils.pattern.replacement.ReplacementAwarePattern;

import java.util.Map;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;

/**
 * AE2's decoded processing pattern is replacement aware: its hints are what the replacement rules
 * its encoded stack carries say about its inputs.
 */
@Mixin(value = AEProcessingPattern.class, remap = false)
public abstract class ProcessingPatternReplacementMixin implements ReplacementAwarePattern {
    @Override
    public Map<AEKey, Component> inputReplacementHints() {
        return new ProcessingPatternReplacementPersistence().inputReplacementHints(this);
    }
}
