/*
 * Keeps the ledger in three insertion-ordered maps: pending demand per key, received amounts per
 * key, and reservations per link UUID. submitted moves amounts from pending into a reservation,
 * receive moves them from the reservation into the buffer, and delivered takes them out of the
 * buffer. close ends a link. Buffer plus reservation remainders are held within capacity, and the
 * keys across all three maps are capped at maxKeys; restore rechecks both limits.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** RemoteLedger 的内存实现，限制不同键的数量与缓冲加预约的总占用。 */
public final class RemoteLedgerImpl<K> implements RemoteLedger<K> {
    private final int maxKeys;
    private final long capacity;
    private final Map<K, BigInteger> pending = new LinkedHashMap<>();
    private final Map<K, BigInteger> buffer = new LinkedHashMap<>();
    private final Map<UUID, Reservation<K>> reservations = new LinkedHashMap<>();

    public RemoteLedgerImpl(int maxKeys, long capacity) {
        if (maxKeys <= 0 || capacity <= 0) {
            throw new IllegalArgumentException("远程账本容量必须为正");
        }
        this.maxKeys = maxKeys;
        this.capacity = capacity;
    }

    @Override
    public boolean enqueue(K output, BigInteger amount) {
        Objects.requireNonNull(output);
        Objects.requireNonNull(amount);
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("远程接单数量必须为正");
        }
        // A key already pending always passes; a new one is refused when it would push distinct
        // keys past maxKeys, e.g. maxKeys 2 with A pending and B buffered refuses C. Capacity is
        // not checked here.
        if (!pending.containsKey(output) && distinctKeys(output) > maxKeys) {
            return false;
        }
        pending.merge(output, amount, BigInteger::add);
        return true;
    }

    /** 待处理需求、已缓冲输出、在途预约与本次新键合并后计数。 */
    private int distinctKeys(K candidate) {
        // The candidate is added too, so a key already present in any map does not raise the
        // count.
        var keys = new HashSet<K>(pending.keySet());
        keys.addAll(buffer.keySet());
        reservations.values().forEach(reservation -> keys.add(reservation.key()));
        keys.add(candidate);
        return keys.size();
    }

    /** 缓冲与预约共同占用容量。 */
    private long occupied() {
        long result = 0;
        for (BigInteger amount : buffer.values()) {
            // longValueExact and addExact throw ArithmeticException instead of wrapping if a total
            // leaves the long range.
            result = Math.addExact(result, amount.longValueExact());
        }
        for (Reservation<K> reservation : reservations.values()) {
            result = Math.addExact(result, reservation.remaining());
        }
        return result;
    }

    @Override
    public Map<K, BigInteger> pending() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(pending));
    }

    @Override
    public Map<K, BigInteger> buffered() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(buffer));
    }

    @Override
    public Map<UUID, Reservation<K>> reservations() {
        return Map.copyOf(reservations);
    }

    @Override
    public long batch(K output, long maximum) {
        if (maximum <= 0) {
            throw new IllegalArgumentException("批次上限必须为正");
        }
        // Takes the smallest of pending demand, the caller's maximum and free capacity; e.g.
        // capacity 100, buffer 30, a reservation of 20, pending 80 and maximum 64 give min(80, 64,
        // 50) = 50. An unknown key gives 0.
        return pending.getOrDefault(output, BigInteger.ZERO)
                .min(BigInteger.valueOf(Math.min(maximum, capacity - occupied()))).longValueExact();
    }

    @Override
    public void submitted(UUID link, K output, long amount) {
        // Reusing batch caps a submission at both pending demand and free capacity, and each link
        // can be registered only once.
        if (amount <= 0 || amount > batch(output, amount) || reservations.containsKey(link)) {
            throw new IllegalStateException("来源提交额度无效或 link 重复");
        }
        subtract(pending, output, BigInteger.valueOf(amount));
        reservations.put(link, new Reservation<>(output, amount));
    }

    @Override
    public long receive(UUID link, K output, long amount, boolean simulate) {
        if (amount < 0) {
            throw new IllegalArgumentException("来源接收数量不能为负");
        }
        var reservation = reservations.get(link);
        // An unknown link, or a key other than the reserved one, accepts nothing instead of
        // throwing.
        if (reservation == null || !reservation.key().equals(output)) {
            return 0;
        }
        // E.g. 15 offered against 10 remaining accepts 10; a simulated call reports the same
        // number without changing anything.
        var accepted = Math.min(amount, reservation.remaining());
        if (!simulate && accepted > 0) {
            buffer.merge(output, BigInteger.valueOf(accepted), BigInteger::add);
            // The buffer grows by as much as the reservation shrinks, so occupied capacity stays
            // the same; a drained reservation stays registered with 0 until close.
            reservations.put(link, new Reservation<>(output, reservation.remaining() - accepted));
        }
        return accepted;
    }

    @Override
    public void close(UUID link, boolean retain) {
        Reservation<K> reservation = reservations.remove(link);
        if (reservation == null) {
            throw new IllegalStateException("来源 link 未登记");
        }
        // With retain, the unreceived rest goes back to pending for a later batch; without it,
        // that rest is dropped. Received amounts stay in the buffer either way.
        if (retain && reservation.remaining() > 0) {
            pending.merge(reservation.key(), BigInteger.valueOf(reservation.remaining()), BigInteger::add);
        }
    }

    @Override
    public void delivered(K output, long amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("真实交付数量必须为正");
        }
        // Delivering more than is buffered for the key throws and leaves the buffer unchanged.
        subtract(buffer, output, BigInteger.valueOf(amount));
    }

    /** 清空待处理需求；已登记的预约不受影响。 */
    @Override
    public void cancelPending() {
        pending.clear();
    }

    @Override
    public void movePending(K output, BigInteger amount) {
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("转移数量必须为正");
        }
        subtract(pending, output, amount);
    }

    private static <K> void subtract(Map<K, BigInteger> map, K key, BigInteger amount) {
        var old = map.getOrDefault(key, BigInteger.ZERO);
        var next = old.subtract(amount);
        // The check comes before any write, so a failed subtraction leaves the map as it was; a
        // zero result removes the key, so no map stores zero.
        if (next.signum() < 0) {
            throw new IllegalStateException("跨网账本不能透支");
        }
        if (next.signum() == 0) {
            map.remove(key);
        } else {
            map.put(key, next);
        }
    }

    /** 恢复时重新校验账本不变式，违反时抛出异常。 */
    public static <K> RemoteLedgerImpl<K> restore(int maxKeys, long capacity,
                                                  Map<K, BigInteger> pending,
                                                  Map<K, BigInteger> buffer,
                                                  Map<UUID, Reservation<K>> reservations) {
        var result = new RemoteLedgerImpl<K>(maxKeys, capacity);
        pending.forEach((key, amount) -> {
            // Going through enqueue reapplies the positive-amount and key-limit checks to pending
            // entries.
            if (!result.enqueue(key, amount)) {
                throw new IllegalStateException("存档需求键超限");
            }
        });
        buffer.forEach((key, amount) -> {
            if (amount.signum() <= 0) {
                throw new IllegalStateException("存档缓冲数量无效");
            }
            result.buffer.put(Objects.requireNonNull(key), amount);
        });
        reservations.forEach((link, reservation) -> {
            if (reservation.remaining() < 0) {
                throw new IllegalStateException("存档预约数量无效");
            }
            result.reservations.put(Objects.requireNonNull(link),
                    new Reservation<>(Objects.requireNonNull(reservation.key()), reservation.remaining()));
        });
        // Every checked key is already present, so these loops compare the total distinct key
        // count across all three maps with maxKeys.
        for (K key : result.buffer.keySet()) {
            if (result.distinctKeys(key) > maxKeys) {
                throw new IllegalStateException("存档实物键超限");
            }
        }
        for (Reservation<K> reservation : result.reservations.values()) {
            if (result.distinctKeys(reservation.key()) > maxKeys) {
                throw new IllegalStateException("存档预约键超限");
            }
        }
        // Checked last, once both buffer and reservations are loaded.
        if (result.occupied() > capacity) {
            throw new IllegalStateException("存档缓冲超出预约容量");
        }
        return result;
    }
}
