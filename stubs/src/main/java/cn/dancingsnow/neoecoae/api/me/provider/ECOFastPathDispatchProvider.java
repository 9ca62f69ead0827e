// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider: a provider that
// takes NeoECOAE's batches on its fast path.
package cn.dancingsnow.neoecoae.api.me.provider;

import cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public interface ECOFastPathDispatchProvider {
    /**
     * A provider's answer to a fast-path offer: it takes up to {@code capacity} firings at once, and NeoECOAE pushes the
     * batch it prepared through {@code push}. The mod gives no cancel action and no blocking.
     */
    record Preparation(long capacity, @Nullable Runnable onCancel, boolean blocking,
            Predicate<ECOFastPathFacade.PreparedBatch> push) {
    }

    /** A batch of an exact number of firings, pushed when NeoECOAE runs it. */
    record ExactPreparation(BigInteger amount, BooleanSupplier push) {
    }
}
