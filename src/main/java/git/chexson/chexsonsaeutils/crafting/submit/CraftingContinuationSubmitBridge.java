package git.chexson.chexsonsaeutils.crafting.submit;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.crafting.CraftingContinuationMode;
import git.chexson.chexsonsaeutils.crafting.contract.NativePartialSubmitPolicy;

import java.util.function.Supplier;

/**
 * Carries the continuation mode of a confirm menu into the submission it starts. A menu may start
 * plans with missing items only on a grid with a CPU that takes partial jobs; the mode is in force
 * on the submitting thread for the duration of the submission, where the CPU reads it.
 */
public final class CraftingContinuationSubmitBridge {
    private static final ThreadLocal<CraftingContinuationMode> ACTIVE = new ThreadLocal<>();

    private CraftingContinuationSubmitBridge() {
    }

    public static CraftingContinuationMode getConfirmMode(CraftConfirmMenu menu) {
        IActionHost host = menu.getActionHost();
        if (host == null || host.getActionableNode() == null) {
            return CraftingContinuationMode.STANDARD;
        }
        for (ICraftingCPU cpu : host.getActionableNode().getGrid().getCraftingService().getCpus()) {
            if (cpu instanceof NativePartialSubmitPolicy policy && policy.supportsNativePartialSubmit()) {
                return CraftingContinuationMode.CONTINUE_WITH_MISSING;
            }
        }
        return CraftingContinuationMode.STANDARD;
    }

    public static ICraftingSubmitResult withContinuationMode(CraftingContinuationMode mode,
            Supplier<ICraftingSubmitResult> submission) {
        CraftingContinuationMode previous = ACTIVE.get();
        ACTIVE.set(mode);
        try {
            return submission.get();
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /** The mode of the submission running on this thread; STANDARD outside one. */
    public static CraftingContinuationMode current() {
        CraftingContinuationMode mode = ACTIVE.get();
        return mode == null ? CraftingContinuationMode.STANDARD : mode;
    }
}
