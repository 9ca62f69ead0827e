/*
 * Turns a requested crafting amount into the amount still to craft once stock is counted.
 */
package git.chexson.chexsonsaeutils.menu.crafting;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigInteger;

// 服务端解析实际下单量：缺失或最终总数时扣除现有库存。
public final class WideCraftRequestAmounts {
    private WideCraftRequestAmounts() {
    }

    /**
     * Example: 100 requested with 30 stored gives 70, with 150 stored gives 0; unbounded stock
     * always gives 0.
     */
    public static BigInteger resolve(final BigInteger requested, final boolean missing,
                                     final boolean finalTotal, final StorageAmount stock) {
        if (requested.signum() <= 0) throw new IllegalArgumentException("下单数量必须为正");
        if (!missing && !finalTotal) return requested;
        return stock.unbounded()
                ? BigInteger.ZERO : requested.subtract(stock.value()).max(BigInteger.ZERO);
    }
}
