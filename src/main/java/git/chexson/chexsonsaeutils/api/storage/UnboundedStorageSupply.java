/*
 * Lets a storage report the keys it can supply without limit.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.stacks.AEKey;

import java.util.Set;

/** 存储面导出的无限供给键。 */
public interface UnboundedStorageSupply {
    Set<AEKey> unboundedSupplyKeys();
}
