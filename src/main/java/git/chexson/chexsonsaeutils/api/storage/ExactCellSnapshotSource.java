/*
 * Single-method contract through which a storage hands out its exact content snapshot.
 */
package git.chexson.chexsonsaeutils.api.storage;

/** 存储面导出的只读精确快照。 */
public interface ExactCellSnapshotSource {
    ExactCellSnapshot readExactSnapshot();
}
