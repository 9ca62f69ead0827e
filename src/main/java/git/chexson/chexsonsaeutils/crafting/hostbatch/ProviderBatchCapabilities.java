/*
 * Answers, per crafting provider, which batch capabilities it offers: a native or adapted declared
 * host for a pattern, a holder capability, or nothing.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public interface ProviderBatchCapabilities {

    /**
     * The predicate is passed in with the lookup.
     */
    @Nullable
    DeclaredBatchHost nativeDeclaredHost(ICraftingProvider provider, IPatternDetails details,
            Predicate<DeclaredBatchHost> refresh);

    @Nullable
    DeclaredBatchHost adaptedDeclaredHost(ICraftingProvider provider, IPatternDetails details,
            Predicate<DeclaredBatchHost> configChanged);

    /**
     * Null when the provider offers no holder capability.
     */
    @Nullable
    HolderBatchCapability holderCapability(ICraftingProvider provider);

    /**
     * Text readout of pending queue state.
     */
    String queuePendingReadout();
}
