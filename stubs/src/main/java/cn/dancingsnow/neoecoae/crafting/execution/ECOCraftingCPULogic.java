// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPULogic: an ECO CPU's job and its
// crafting inventory, which keeps exact amounts while the job is an exact order. Running the job is NeoECOAE's own
// work and is not rebuilt: the CPU holds its job until it is cancelled, then returns what it holds to the grid.
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory;
import cn.dancingsnow.neoecoae.crafting.execution.worker.ECOCraftingJobLifecycle;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ECOCraftingCPULogic {
    private final ECOCraftingCPU cpu;
    private final ExactInventory inventory = new ExactInventory();
    private @Nullable ExecutingCraftingJob job;

    public ECOCraftingCPULogic(ECOCraftingCPU cpu) {
        this.cpu = cpu;
    }

    public @Nullable ExecutingCraftingJob getJob() {
        return job;
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    void start(ExecutingCraftingJob job) {
        this.job = job;
    }

    void cancel() {
        if (job != null) ECOCraftingJobLifecycle.markTerminated(cpu.getLevel(), job.getLink().getCraftingID());
        job = null;
        storeItems();
    }

    /** Takes what the running job's CPU is handed. */
    public long insert(AEKey what, long amount, Actionable mode) {
        if (job == null || amount <= 0) return 0;
        inventory.insert(what, amount, mode);
        return amount;
    }

    /** Puts what the CPU holds back into its grid's storage. */
    public void storeItems() {
        IGrid grid = cpu.getGrid();
        if (grid == null) return;
        for (AEKey key : inventory.list.keySet().toArray(AEKey[]::new)) {
            long held = inventory.list.get(key);
            long stored = grid.getStorageService().getInventory().insert(key, held, Actionable.MODULATE, cpu.getActionSource());
            inventory.extract(key, stored, Actionable.MODULATE);
        }
    }

    /** The CPU's inventory: long amounts for AE2, exact ones beside them while the job is an exact order. */
    private final class ExactInventory extends ListCraftingInventory implements ECOExactInventory {
        private final Map<AEKey, BigInteger> exact = new LinkedHashMap<>();

        ExactInventory() {
            super(what -> cpu.markDirty());
        }

        @Override
        public boolean isEnabled() {
            return job != null && job.isExactOrder();
        }

        @Override
        public BigInteger amount(AEKey key) {
            return exact.getOrDefault(key, BigInteger.ZERO);
        }

        @Override
        public Map<AEKey, BigInteger> snapshot() {
            return Map.copyOf(exact);
        }

        @Override
        public void insert(AEKey what, long amount, Actionable mode) {
            super.insert(what, amount, mode);
            if (mode == Actionable.MODULATE) exact.merge(what, BigInteger.valueOf(amount), BigInteger::add);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode) {
            long extracted = super.extract(what, amount, mode);
            if (mode == Actionable.MODULATE && extracted > 0) change(what, BigInteger.valueOf(extracted).negate());
            return extracted;
        }

        @Override
        public boolean debit(Map<AEKey, BigInteger> amounts) {
            for (var entry : amounts.entrySet()) if (amount(entry.getKey()).compareTo(entry.getValue()) < 0) return false;
            amounts.forEach((key, amount) -> {
                change(key, amount.negate());
                super.extract(key, amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue(), Actionable.MODULATE);
            });
            return true;
        }

        @Override
        public void restore(Map<AEKey, BigInteger> amounts) {
            amounts.forEach((key, amount) -> {
                change(key, amount);
                super.insert(key, amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue(), Actionable.MODULATE);
            });
        }

        private void change(AEKey key, BigInteger delta) {
            BigInteger left = amount(key).add(delta);
            if (left.signum() > 0) exact.put(key, left);
            else exact.remove(key);
        }
    }
}
