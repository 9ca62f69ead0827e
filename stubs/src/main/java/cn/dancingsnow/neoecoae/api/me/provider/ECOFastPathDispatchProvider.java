// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider: a provider that
// takes NeoECOAE's batches on its fast path.
package cn.dancingsnow.neoecoae.api.me.provider;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;

public interface ECOFastPathDispatchProvider {
    /** A batch of an exact number of firings, pushed when NeoECOAE runs it. */
    record ExactPreparation(BigInteger amount, BooleanSupplier push) {
    }
}
