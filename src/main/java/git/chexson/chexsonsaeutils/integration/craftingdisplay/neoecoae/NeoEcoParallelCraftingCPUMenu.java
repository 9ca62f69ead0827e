package git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderProgress;
import cn.dancingsnow.neoecoae.api.me.menu.ECOBigOrderStatusHost;
import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.network.MapDelta;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;

import java.math.BigInteger;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;

/**
 * {@link ParallelCraftingCPUMenu} that also acts as a NeoECOAE status host: it keeps the exact
 * amounts and big-order progress received for the selected CPU.
 */

public final class NeoEcoParallelCraftingCPUMenu extends ParallelCraftingCPUMenu
        implements ECOBigOrderStatusHost {

    /** Serial of the CPU the exact amounts belong to; -1 when none were received. */
    private int exactSerial = -1;

    /**
     * Serial the stored progress belongs to; -1 once cleared.
     */
    private int progressSerial = -1;
    /**
     * Empty maps at the start make every lookup return null until an update arrives.
     */
    private Map<AEKey, ExactAmount> stored = Map.of();
    private Map<AEKey, ExactAmount> active = Map.of();
    private Map<AEKey, ExactAmount> pending = Map.of();
    private ECOBigOrderProgress progress;

    public NeoEcoParallelCraftingCPUMenu(int id, Inventory inventory, AE2ParallelCpuToolBlockEntity host) {
        super(id, inventory, host);
    }

    /* ---- exact display amounts (BigInteger) ---- */

    @Override
    public void neoecoae$applyExactAmounts(
            int serial,
            boolean full,
            MapDelta<AEKey, ExactAmount> storage,
            MapDelta<AEKey, ExactAmount> crafting,
            MapDelta<AEKey, ExactAmount> scheduled) {
        /* Only updates for the selected CPU apply. A full update starts from empty maps; a partial
           one only applies on top of data for the same serial. */

        if (serial != getSelectedCpuSerial() || (!full && serial != exactSerial)) {
            return;
        }
        // A full update applies each delta onto an empty map, a partial one onto the current map.
        // exactSerial is set only after all three are replaced.
        stored = storage.apply(full ? Map.of() : stored);
        active = crafting.apply(full ? Map.of() : active);
        pending = scheduled.apply(full ? Map.of() : pending);
        exactSerial = serial;
    }

    private BigInteger value(Map<AEKey, ExactAmount> amounts, AEKey key) {
        // After the selection changes, values from the previous CPU read as null instead of stale
        // amounts.
        var amount = exactSerial == getSelectedCpuSerial() ? amounts.get(key) : null;
        return amount == null ? null : amount.value();
    }

    public BigInteger neoecoae$getExactStored(AEKey key) {
        return value(stored, key);
    }

    public BigInteger neoecoae$getExactActive(AEKey key) {
        return value(active, key);
    }

    public BigInteger neoecoae$getExactPending(AEKey key) {
        return value(pending, key);
    }

    /* ---- big-order progress ---- */

    public void neoecoae$setBigOrderProgress(int serial, ECOBigOrderProgress value) {
        // Stored whatever the selection is. The getter filters by serial, so progress for another
        // CPU reads as null.
        progressSerial = serial;
        progress = value;
    }

    public ECOBigOrderProgress neoecoae$getBigOrderProgress() {
        return progressSerial == getSelectedCpuSerial() ? progress : null;
    }

    public void neoecoae$clearBigOrderProgress() {
        progressSerial = -1;
        progress = null;
    }
}
