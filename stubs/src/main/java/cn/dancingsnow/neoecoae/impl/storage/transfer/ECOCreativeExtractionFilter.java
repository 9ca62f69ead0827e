// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.impl.storage.transfer.ECOCreativeExtractionFilter: lets a storage
// be drawn from; a creative cell only for the keys it is configured with.
package cn.dancingsnow.neoecoae.impl.storage.transfer;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.impl.storage.ECOCreativeCell;

import java.util.function.LongSupplier;

public final class ECOCreativeExtractionFilter {
    private ECOCreativeExtractionFilter() {}

    /** Runs the extraction when the storage may be drawn from; what it extracted, else 0. */
    public static long extractSource(MEStorage storage, AEKey what, Actionable mode, LongSupplier extraction) {
        if (storage instanceof ECOCreativeCell creative && !creative.configuredKeys().contains(what)) return 0;
        return extraction.getAsLong();
    }
}
