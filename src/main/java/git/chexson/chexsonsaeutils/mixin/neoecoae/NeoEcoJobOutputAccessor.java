/*
 * Mixin accessor interface that exposes four private fields of NeoEco's executing crafting job as
 * getters: the waiting inventory, the elapsed-time tracker, the crafting link and the exact-order
 * flag. It declares no setters, so callers can read these fields but cannot reassign them.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.crafting.execution.ElapsedTimeTracker;
import cn.dancingsnow.neoecoae.crafting.execution.ExecutingCraftingJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 只读访问 NeoEco 正在执行的作业字段，不改变 waiting/CPU/link 的生命周期。
 */
@Pseudo
@Mixin(value = ExecutingCraftingJob.class, remap = false)
public interface NeoEcoJobOutputAccessor {
    /**
     * Each accessor string must match the target field name exactly, and with remap = false it is
     * used without name mapping.
     */
    @Accessor("waitingFor")
    ListCraftingInventory chexsonsaeutils$waitingFor();

    @Accessor("timeTracker")
    ElapsedTimeTracker chexsonsaeutils$timeTracker();

    @Accessor("link")
    CraftingLink chexsonsaeutils$link();

    @Accessor("exactOrder")
    boolean chexsonsaeutils$exactOrder();
}
