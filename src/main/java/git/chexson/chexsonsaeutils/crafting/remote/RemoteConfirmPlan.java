package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.networking.crafting.ICraftingPlan;

/** 提供对应远程计划的回指。 */
public interface RemoteConfirmPlan {
    /** 返回对应的远程计划。 */
    ICraftingPlan remotePlan();
}
