/*
 * Tracks crafting work for 63 independent slots through three parallel arrays indexed by slot: a
 * pending plan calculation, the running job link, and the item key the slot is bound to. request
 * is meant to be called repeatedly. The first call starts a calculation, a later call after it
 * finishes submits the plan as a job owned by the requester, and while a link exists further calls
 * return early. changed frees a slot once its job reports a change, cancel, cancelAll and
 * reconcile tear slots down, and write and read persist links with their keys.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageHelper;

import com.google.common.collect.ImmutableSet;
import com.mojang.logging.LogUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** 按槽位保存独立的合成计算与运行任务。 */
public final class SimulationCrafting {

    /**
     * Passed to submitJob and loadCraftingLink, so every submitted job and every restored link is
     * tied to this requester.
     */
    private final ICraftingRequester owner;
    /**
     * All three arrays have the fixed length 63, so per-slot methods need a slot from 0 to 62.
     */
    private final Future<ICraftingPlan>[] calculations;
    private final ICraftingLink[] links = new ICraftingLink[63];
    private final AEItemKey[] keys = new AEItemKey[63];

    /**
     * Java cannot create a generic array, so a raw Future array is allocated and assigned
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public SimulationCrafting(ICraftingRequester owner) {
        this.owner = owner;
        calculations = new Future[63];
    }

    /** 增量处理单槽请求；同物品重复请求不破坏已有运行任务。 */
    public void request(int slot, AEItemKey key, int amount, Level level, IGrid grid, IActionSource source) {
        // A different key voids any calculation or job for the old item; the same key keeps them,
        // so requesting the same item again mid-craft changes nothing.
        if (keys[slot] != null && !keys[slot].equals(key)) {
            cancel(slot);
        }
        keys[slot] = key;
        if (links[slot] != null) {
            return;
        }
        ICraftingService service = grid.getCraftingService();
        Future<ICraftingPlan> calculation = calculations[slot];
        // amount is read only here, when the calculation starts; a call while the calculation is
        // still running falls through both branches and waits for a later call.
        if (calculation == null) {
            calculations[slot] = service.beginCraftingCalculation(level, () -> source, key, amount, CalculationStrategy.CRAFT_LESS);
        } else if (calculation.isDone()) {
            try {
                ICraftingSubmitResult result = service.submitJob(calculation.get(), owner, null, false, source);
                // An unsuccessful submit leaves the link null, and because the finally block
                // clears the calculation, the next call starts a fresh one.
                if (result.successful()) {
                    links[slot] = result.link();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                LogUtils.getLogger().error("玩家模拟面板补货计算被中断，槽位 {}", slot, e);
            } catch (ExecutionException e) {
                // 计算失败只记录日志，计算结果随后被清除。
                LogUtils.getLogger().error("玩家模拟面板补货计算失败，槽位 {}，物品 {}", slot, key, e.getCause());
            } finally {
                // Runs after success, failure and exception alike, so each finished future is
                // submitted at most once.
                calculations[slot] = null;
            }
        }
    }

    /** 取消全部尚未完成的后台计算。 */
    public void cancelCalculations() {
        // Only futures are touched here; links and keys stay, so jobs already submitted keep
        // running.
        for (int i = 0; i < calculations.length; i++) {
            if (calculations[i] != null) {
                calculations[i].cancel(true);
            }
            calculations[i] = null;
        }
    }

    /** 取消单槽的计算、任务与绑定物品。 */
    public void cancel(int slot) {
        if (calculations[slot] != null) {
            // cancel(true) may interrupt a calculation that is still running.
            calculations[slot].cancel(true);
        }
        if (links[slot] != null) {
            links[slot].cancel();
        }
        calculations[slot] = null;
        links[slot] = null;
        keys[slot] = null;
    }

    /** 取消所有槽位的计算与任务。 */
    public void cancelAll() {
        for (int i = 0; i < links.length; i++) {
            cancel(i);
        }
    }

    /** 槽位被禁用或物品变更时取消该槽位的旧任务。 */
    public void reconcile(int slot, AEItemKey key, boolean enabled) {
        // && binds tighter than ||, so a disabled slot is always cancelled, while an enabled slot
        // is cancelled only when bound to a different key; an unbound enabled slot is left alone.
        if (!enabled || keys[slot] != null && !keys[slot].equals(key)) {
            cancel(slot);
        }
    }

    /**
     * Builds an immutable snapshot of the non-null links; later writes to the array do not change
     * it.
     */
    public ImmutableSet<ICraftingLink> jobs() {
        var builder = ImmutableSet.<ICraftingLink>builder();
        for (var link : links) {
            if (link != null) {
                builder.add(link);
            }
        }
        return builder.build();
    }

    /**
     * Matches by reference, not equals, and returns -1 when the link belongs to no slot.
     */
    public int slot(ICraftingLink link) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] == link) {
                return i;
            }
        }
        return -1;
    }

    /** 任务状态变化后释放对应槽位的绑定，以便重新发起请求。 */
    public void changed(ICraftingLink link) {
        // Clears by reference every slot holding this link; any calculation there is left as is,
        // and clearing the key lets the next request start afresh.
        for (int i = 0; i < links.length; i++) {
            if (links[i] == link) {
                links[i] = null;
                keys[i] = null;
            }
        }
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        // Only slots with a link are written, under keys job0 to job62; a slot with only a
        // calculation is not saved.
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                var data = new CompoundTag();
                links[i].writeToNBT(data);
                if (keys[i] != null) {
                    data.put("simulationKey", keys[i].toTag(registries));
                }
                tag.put("job" + i, data);
            }
        }
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        for (int i = 0; i < links.length; i++) {
            if (tag.contains("job" + i)) {
                var data = tag.getCompound("job" + i);
                // Slots without a stored job keep what they already hold; nothing is cleared
                // first.
                links[i] = StorageHelper.loadCraftingLink(data, owner);
                keys[i] = AEItemKey.fromTag(registries, data.getCompound("simulationKey"));
            }
        }
    }
}
