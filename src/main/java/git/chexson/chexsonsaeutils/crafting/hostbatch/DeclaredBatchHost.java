/*
 * Extends a crafting provider so that it can accept many firings of one pattern as a single
 * BigInteger batch. The defaults opt out: no pattern is supported, capacity is
 * WideCeilings.LONG_ACCOUNT, firings are bounded, the host is its own backoff owner and there is
 * no reject reason. Only pushDeclaredBatch must be implemented.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.WideCeilings;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

public interface DeclaredBatchHost extends ICraftingProvider {
    default boolean supportsDeclaredBatch(IPatternDetails pattern) {
        return false;
    }

    default BigInteger declaredBatchCapacity(IPatternDetails pattern) {
        return WideCeilings.LONG_ACCOUNT;
    }

    default boolean declaredBatchFiringsUnbounded() {
        return false;
    }

    BigInteger pushDeclaredBatch(IPatternDetails pattern, KeyCounter[] inputs, BigInteger firings);

    /**
     * By default, backoff is attributed to this host itself; a wrapping host can return a
     * different provider.
     */
    default ICraftingProvider declaredBatchBackoffOwner() {
        return this;
    }

    // 最近一次申报被拒的原因，无则为 null。
    @Nullable
    default String lastDeclaredBatchRejectReason() {
        return null;
    }
}
