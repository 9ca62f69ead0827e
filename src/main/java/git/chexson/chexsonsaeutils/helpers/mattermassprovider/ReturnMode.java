package git.chexson.chexsonsaeutils.helpers.mattermassprovider;

/**
 * Selects where returned items go.
 */
public enum ReturnMode {
    NETWORK,  // 退回系统
    PLAYER,   // 退回背包
    PASS_THROUGH  // 吞吐模式
}
