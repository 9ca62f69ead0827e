/*
 * Callback signalling that an exact storage insertion happened.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

public interface NeoEcoExactStorageActivity {
  void exactStorageInserted();
}
