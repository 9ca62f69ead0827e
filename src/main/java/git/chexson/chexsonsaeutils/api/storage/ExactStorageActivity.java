/*
 * Callback contract that a storage calls when its exact contents change.
 */
package git.chexson.chexsonsaeutils.api.storage;

/** 存储面精确内容变化时的通知。 */
public interface ExactStorageActivity {
    void exactStorageChanged();
}
