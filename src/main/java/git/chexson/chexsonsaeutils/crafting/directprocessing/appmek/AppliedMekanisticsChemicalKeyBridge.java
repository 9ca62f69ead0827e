package git.chexson.chexsonsaeutils.crafting.directprocessing.appmek;

import appeng.api.stacks.AEKey;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import mekanism.api.chemical.ChemicalStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reaches Applied Mekanistics' chemical key by reflection, as the mod is not a compile dependency: its key class
 * turns a chemical stack into an AE2 key. When the class or its factory is missing, no chemical gets a key.
 */
public final class AppliedMekanisticsChemicalKeyBridge {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String KEY_CLASS = "me.ramidzkh.mekae2.ae2.MekanismKey";
    private static final AppliedMekanisticsChemicalKeyBridge INSTANCE = new AppliedMekanisticsChemicalKeyBridge();

    @Nullable
    private final Method factory;

    private AppliedMekanisticsChemicalKeyBridge() {
        Method found = null;
        try {
            found = Class.forName(KEY_CLASS).getMethod("of", ChemicalStack.class);
        } catch (ReflectiveOperationException | LinkageError missing) {
            LOG.warn("Applied Mekanistics chemical keys are unavailable: {}", missing.toString());
        }
        this.factory = found;
    }

    public static AppliedMekanisticsChemicalKeyBridge instance() {
        return INSTANCE;
    }

    @Nullable
    public AEKey createKey(ChemicalStack stack) {
        if (factory == null || stack.isEmpty()) {
            return null;
        }
        try {
            return factory.invoke(null, stack) instanceof AEKey key ? key : null;
        } catch (ReflectiveOperationException failed) {
            LOG.warn("Applied Mekanistics could not key a chemical stack", failed);
            return null;
        }
    }
}
