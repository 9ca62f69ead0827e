/*
 * Mixin accessor that lets CraftConfirmMenu act as RemoteConfirmPlan: remotePlan() reads AE2's
 * private result field and returns it as it stands.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.crafting.remote.RemoteConfirmPlan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 访问器暴露 AE2 私有 `result` 字段，使远程控制器能获取计划。
 */
@Mixin(value = CraftConfirmMenu.class, remap = false)
public interface CraftConfirmMenuRemoteAccessor extends RemoteConfirmPlan {
    @Override
    @Accessor(value = "result", remap = false)
    ICraftingPlan remotePlan();
}
