/*
 * Declares a counting ledger in which pending demand is drawn into link-tagged reservations,
 * received into a buffer, removed on delivery, and closed per link.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

/** 跨网需求、预约与实物缓冲的计数账本。 */
public interface RemoteLedger<K> {
    boolean enqueue(K output, BigInteger amount);

    /** 返回待处理需求的有序只读副本。 */
    Map<K, BigInteger> pending();

    long batch(K output, long maximum);

    void submitted(UUID link, K output, long amount);

    long receive(UUID link, K output, long amount, boolean simulate);

    /** 返回实物缓冲的只读副本。 */
    Map<K, BigInteger> buffered();

    void close(UUID link, boolean retain);

    void delivered(K output, long amount);

    /** 丢弃全部待处理需求。 */
    void cancelPending();

    /** 从待处理需求中扣除指定数量，不影响既有预约。 */
    void movePending(K output, BigInteger amount);

    Map<UUID, Reservation<K>> reservations();

    /**
     * A link's key and the amount still expected on it.
     */
    record Reservation<K>(K key, long remaining) {
    }
}
