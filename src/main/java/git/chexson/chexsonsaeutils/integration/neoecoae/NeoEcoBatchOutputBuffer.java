/*
 * Adds a batch's outputs and remainders, each scaled by the batch multiplier, into a counter. The
 * KeyCounter path clamps each key at Long.MAX_VALUE, while the WideKeyCounter path multiplies
 * exactly in BigInteger. Both skip null, keyless or non-positive stacks and return whether
 * anything was added. A non-positive multiplier adds nothing.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import java.math.BigInteger;
import java.util.List;

public final class NeoEcoBatchOutputBuffer {
  private NeoEcoBatchOutputBuffer() {}

  public static boolean append(
      KeyCounter target, List<GenericStack> outputs, List<GenericStack> remainders, long multiplier) {
    if (multiplier <= 0) {
      return false;
    }
    boolean changed = appendAll(target, outputs, multiplier);
    // The remainders call sits left of the || so it always runs; with changed on the left, a true
    // result from outputs would short-circuit and drop the remainders.
    return appendAll(target, remainders, multiplier) || changed;
  }

  public static boolean append(
      WideKeyCounter target,
      List<GenericStack> outputs,
      List<GenericStack> remainders,
      long multiplier) {
    return append(target, outputs, remainders, BigInteger.valueOf(multiplier));
  }

  public static boolean append(
      WideKeyCounter target,
      List<GenericStack> outputs,
      List<GenericStack> remainders,
      BigInteger multiplier) {
    if (multiplier.signum() <= 0) {
      return false;
    }
    boolean changed = false;
    for (List<GenericStack> stacks : List.of(outputs, remainders)) {
      for (GenericStack stack : stacks) {
        if (stack == null || stack.what() == null || stack.amount() <= 0) {
          continue;
        }
        target.add(
            stack.what(),
            BigInteger.valueOf(stack.amount()).multiply(multiplier));
        changed = true;
      }
    }
    return changed;
  }

  private static boolean appendAll(KeyCounter target, List<GenericStack> stacks, long multiplier) {
    boolean changed = false;
    for (GenericStack stack : stacks) {
      if (stack == null || stack.what() == null || stack.amount() <= 0) {
        continue;
      }
      // Clamping a negative count to zero keeps Long.MAX_VALUE - existing from overflowing.
      long existing = Math.max(0L, target.get(stack.what()));
      long headroom = Long.MAX_VALUE - existing;
      long requested = saturatingMultiply(stack.amount(), multiplier);
      // Existing Long.MAX_VALUE - 10 with a request of 64 inserts 10; a key already at
      // Long.MAX_VALUE gets 0 and is skipped.
      long inserted = Math.min(headroom, requested);
      if (inserted <= 0) {
        continue;
      }
      target.add(stack.what(), inserted);
      changed = true;
    }
    return changed;
  }

  private static long saturatingMultiply(long left, long right) {
    // Both factors are positive here, since callers reject amounts and multipliers below 1, so the
    // division is defined; left 2^62 with right 4 exceeds Long.MAX_VALUE / 4 and saturates.
    if (left > Long.MAX_VALUE / right) {
      return Long.MAX_VALUE;
    }
    return left * right;
  }
}
