/*
 * Callback for recording an exact completed amount together with its key type.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.stacks.AEKeyType;

import java.math.BigInteger;

public interface NeoEcoExactCompletedWork {
  void chexsonsaeutils$recordCompleted(BigInteger completed, AEKeyType type);
}
