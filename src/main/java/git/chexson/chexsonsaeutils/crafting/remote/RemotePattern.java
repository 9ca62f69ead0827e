package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

/** 跨网样板。 */
public interface RemotePattern extends IPatternDetails {
    /** 返回该样板对应的真实输出键。 */
    AEKey output();
}
