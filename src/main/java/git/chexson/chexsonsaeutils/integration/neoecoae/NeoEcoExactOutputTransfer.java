/*
 * Moves exact BigInteger amounts between NeoEco exact inventories and ME storage. returnInventory
 * inserts every snapshot entry into storage and debits what went in. receive offers a key to a
 * long-sized native inserter; only when that takes the full offer does the rest of the offer move
 * from the waiting ledger into the inventory and get reported as completed.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;

import java.math.BigInteger;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;

public final class NeoEcoExactOutputTransfer {
  private NeoEcoExactOutputTransfer() {}

  public static void returnInventory(
      ECOExactInventory inventory, MEStorage storage, IActionSource source) {
    for (Map.Entry<AEKey, BigInteger> entry : inventory.snapshot().entrySet()) {
      BigInteger inserted = ExactStorageInsertion.insert(
          storage, entry.getKey(), entry.getValue(), Actionable.MODULATE, source);
      // A debit that fails after storage already accepted the amount throws, since storage and
      // ledger would otherwise disagree.
      if (inserted.signum() > 0 && !inventory.debit(Map.of(entry.getKey(), inserted))) {
        throw new IllegalStateException("NeoEco 退网期间库存账改变");
      }
    }
  }

  public static BigInteger receive(
      ECOExactInventory waiting,
      ECOExactInventory inventory,
      AEKey key,
      BigInteger requested,
      LongUnaryOperator inserter,
      Consumer<BigInteger> completed) {
    if (!waiting.isEnabled() || !inventory.isEnabled() || requested.signum() <= 0) {
      return BigInteger.ZERO;
    }
    BigInteger open = waiting.amount(key);
    BigInteger offered = requested.min(open);
    if (offered.signum() == 0) {
      return BigInteger.ZERO;
    }
    // The native side works in longs, so the offer is capped; an open amount of 2^64 becomes a
    // native request of Long.MAX_VALUE.
    long nativeRequest = offered.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    long nativeInserted = inserter.applyAsLong(nativeRequest);
    if (nativeInserted < 0 || nativeInserted > nativeRequest) {
      throw new IllegalStateException("NeoEco 原生接收量越界");
    }
    BigInteger accepted = BigInteger.valueOf(nativeInserted);
    // A partial native insert returns just that amount and moves nothing between ledgers.
    if (nativeInserted < nativeRequest) {
      return accepted;
    }
    // Only the part of the offer beyond the native cap is left, re-capped by the current waiting
    // amount; with an offer at or below Long.MAX_VALUE this is zero.
    BigInteger overflow = offered.subtract(accepted).min(waiting.amount(key));
    if (overflow.signum() > 0) {
      Map<AEKey, BigInteger> transfer = Map.of(key, overflow);
      if (!waiting.debit(transfer)) {
        throw new IllegalStateException("NeoEco 等待账在接收期间改变");
      }
      inventory.restore(transfer);
      completed.accept(overflow);
      accepted = accepted.add(overflow);
    }
    return accepted;
  }
}
