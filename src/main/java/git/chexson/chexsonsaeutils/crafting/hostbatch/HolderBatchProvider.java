/*
 * A crafting provider whose default execution cap per push is Long.MAX_VALUE, meaning no cap,
 * which implementers can lower.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;

public interface HolderBatchProvider extends ICraftingProvider {
    default long maxPushExecutions(IPatternDetails pattern) {
        return Long.MAX_VALUE;
    }
}
