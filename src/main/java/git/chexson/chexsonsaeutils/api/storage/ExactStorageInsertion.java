/*
 * Inserts BigInteger amounts into AE2 storages. A storage's own exact insertion is preferred;
 * otherwise AE2's long insert is called with the request capped at Long.MAX_VALUE.
 * insertIntoMounts visits the mount groups in order. Inside a group it first fills storages that
 * report themselves preferred for the key, then offers what is left to the others, so a later
 * group sees only what earlier groups did not take. Each accepted amount is checked to lie between
 * zero and the request.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.function.Predicate;

public interface ExactStorageInsertion {
    BigInteger insertExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source);

    static BigInteger insert(MEStorage storage, AEKey what, BigInteger amount,
            Actionable mode, IActionSource source) {
        if (amount.signum() < 0) throw new IllegalArgumentException("存储插入量不得为负");
        if (amount.signum() == 0) return BigInteger.ZERO;
        // A non-exact storage is offered at most Long.MAX_VALUE per call, so a larger request can
        // come back partly accepted even if the storage has more room.
        var accepted = storage instanceof ExactStorageInsertion exact
                ? exact.insertExact(what, amount, mode, source)
                : BigInteger.valueOf(storage.insert(what,
                        amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact(), mode, source));
        // Out-of-range results throw rather than being trusted, since insertIntoMounts subtracts
        // them directly from its remaining amount.
        if (accepted == null || accepted.signum() < 0 || accepted.compareTo(amount) > 0)
            throw new IllegalStateException("存储实收量越界：" + accepted + " / " + amount);
        return accepted;
    }

    static BigInteger insertIntoMounts(Iterable<? extends Iterable<MEStorage>> mounts,
            Predicate<MEStorage> removed, AEKey what, BigInteger amount,
            Actionable mode, IActionSource source) {
        var remaining = amount;
        // One list is reused for every group and cleared at the start of each, so deferred
        // storages never carry over into the next group.
        var secondPass = new ArrayList<MEStorage>();
        for (var group : mounts) {
            secondPass.clear();
            for (var storage : group) {
                if (remaining.signum() == 0) return amount;
                if (removed.test(storage)) continue;
                // Within each group, preferred storages are filled first; the rest get a second pass.
                if (storage.isPreferredStorageFor(what, source))
                    remaining = remaining.subtract(insert(storage, what, remaining, mode, source));
                else secondPass.add(storage);
            }
            for (var storage : secondPass) {
                if (remaining.signum() == 0) return amount;
                // Removal is checked again at the moment of insertion instead of relying on the
                // check made when the storage was deferred.
                if (!removed.test(storage))
                    remaining = remaining.subtract(insert(storage, what, remaining, mode, source));
            }
        }
        // Returns the total accepted; for example, 100 offered to storages taking 70 and then 20
        // leaves remaining at 10 and returns 90.
        return amount.subtract(remaining);
    }
}
