/*
 * Collects plan chunks per revision and returns the joined text once all have arrived.
 */
package git.chexson.chexsonsaeutils.network.crafting;

/** 接收精确确认账本分片，收齐后提供拼接结果。 */
public interface WidePlanFrame {
    void accept(long revision, int index, int count, String data);

    String completed(long revision);
}
