/*
 * Menu that accepts the rules string from DirectProcessingPackRulesPayload.
 */
package git.chexson.chexsonsaeutils.network.directprocessing.rules;

public interface DirectProcessingPackRulesTarget {

    void applyPackRulesSnapshot(String json);
}
