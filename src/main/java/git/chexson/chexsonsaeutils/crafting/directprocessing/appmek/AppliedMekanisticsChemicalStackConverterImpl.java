package git.chexson.chexsonsaeutils.crafting.directprocessing.appmek;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingStackConverterRegistry;

import mekanism.api.chemical.ChemicalStack;

import org.jetbrains.annotations.Nullable;

/**
 * AppliedMekanistics / Mekanism bridge for direct processing.
 * <p>
 * Converts non-empty Mekanism chemical stacks into AE2 generic stacks through the
 * AppliedMekanistics key bridge; anything else yields {@code null}.
 */
public final class AppliedMekanisticsChemicalStackConverterImpl implements DirectProcessingStackConverterRegistry.StackConverter {
    private final AppliedMekanisticsChemicalKeyBridge bridge = AppliedMekanisticsChemicalKeyBridge.instance();

    @Override
    @Nullable
    public GenericStack toGenericStack(Object value) {
        // Non-chemical values and empty stacks fall through to null, so only a real chemical
        // amount is ever wrapped.
        if (value instanceof ChemicalStack chemical && !chemical.isEmpty()) {
            AEKey key = bridge.createKey(chemical);
            // The bridge may give no key for a chemical; that case also ends in null.
            if (key != null) {
                // The amount is carried over unchanged from the chemical stack.
                return new GenericStack(key, chemical.getAmount());
            }
        }
        return null;
    }
}
