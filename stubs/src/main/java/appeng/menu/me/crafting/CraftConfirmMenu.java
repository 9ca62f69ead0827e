// Stand-in for AE2's appeng.menu.me.crafting.CraftConfirmMenu: shows a planned job and starts it on a CPU. The
// calculation runs in the background; broadcastChanges takes its result, summarises it and, with auto start, submits.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ISubMenuHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftConfirmMenu extends AEBaseMenu implements ISubMenu {
    public static final MenuType<CraftConfirmMenu> TYPE = MenuTypeBuilder
            .create((int id, Inventory inventory, ISubMenuHost host) -> new CraftConfirmMenu(id, inventory, host), ISubMenuHost.class)
            .buildUnregistered(ResourceLocation.parse("ae2:craftconfirm"));

    private final ISubMenuHost host;
    private @Nullable Future<ICraftingPlan> job;
    private @Nullable ICraftingPlan result;
    private @Nullable AEKey whatToCraft;
    private int selectedCpu = -1;

    @GuiSync(3)
    public boolean autoStart;
    @GuiSync(4)
    public boolean noCPU = true;
    @GuiSync(5)
    public long cpuBytesAvail;
    @GuiSync(6)
    public int cpuCoProcessors;
    @GuiSync(7)
    public @Nullable Component cpuName;
    @GuiSync(8)
    public @Nullable SyncableSubmitResult submitError;
    @GuiSync(9)
    public @Nullable CraftingPlanSummary plan;

    public CraftConfirmMenu(int id, Inventory ip, ISubMenuHost host) {
        super(TYPE, id, ip, host);
        this.host = host;
        registerClientAction("startJob", this::startJob);
        registerClientAction("cycleCpu", Boolean.class, this::cycleSelectedCPU);
        registerClientAction("back", this::goBack);
        registerClientAction("replan", this::replan);
    }

    @Override
    public ISubMenuHost getHost() {
        return host;
    }

    public @Nullable CraftingPlanSummary getPlan() {
        return plan;
    }

    protected void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    protected Level getLevel() {
        return getPlayer().level();
    }

    protected void clearError() {
        submitError = null;
    }

    private @Nullable IGrid grid() {
        IActionHost actionHost = getActionHost();
        return actionHost == null || actionHost.getActionableNode() == null ? null : actionHost.getActionableNode().getGrid();
    }

    /** Begins calculating a job for the amount through the grid's crafting service. */
    public void planJob(AEKey what, long amount, CalculationStrategy strategy) {
        IGrid grid = grid();
        if (grid == null) {
            setValidMenu(false);
            return;
        }
        this.whatToCraft = what;
        setJob(grid.getCraftingService().beginCraftingCalculation(getLevel(), this::getActionSource, what, amount, strategy));
    }

    public void setJob(@Nullable Future<ICraftingPlan> job) {
        if (this.job != null && this.job != job) this.job.cancel(true);
        this.job = job;
        this.result = null;
        this.plan = null;
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            if (job != null && job.isDone()) {
                try {
                    result = job.get();
                    IGrid grid = grid();
                    if (grid != null) plan = CraftingPlanSummary.fromJob(grid, getActionSource(), result);
                } catch (Exception failure) {
                    LogUtils.getLogger().error("Crafting calculation failed", failure);
                    setValidMenu(false);
                }
                job = null;
                if (result != null && autoStart && !result.simulation()) {
                    startJob();
                }
            }
            refreshCpu();
        }
        super.broadcastChanges();
    }

    private List<ICraftingCPU> cpus() {
        IGrid grid = grid();
        List<ICraftingCPU> cpus = new ArrayList<>();
        if (grid != null) {
            for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
                if (!cpu.isBusy() && (result == null || cpu.getAvailableStorage() >= result.bytes())) cpus.add(cpu);
            }
        }
        return cpus;
    }

    private void refreshCpu() {
        List<ICraftingCPU> cpus = cpus();
        if (selectedCpu >= cpus.size()) selectedCpu = -1;
        ICraftingCPU cpu = selectedCpu < 0 ? null : cpus.get(selectedCpu);
        noCPU = cpus.isEmpty();
        cpuBytesAvail = cpu == null ? 0 : cpu.getAvailableStorage();
        cpuCoProcessors = cpu == null ? 0 : cpu.getCoProcessors();
        cpuName = cpu == null ? null : cpu.getName();
    }

    public void cycleSelectedCPU(boolean forward) {
        if (isClientSide()) {
            sendClientAction("cycleCpu", forward);
            return;
        }
        int count = cpus().size();
        if (count > 0) {
            selectedCpu += forward ? 1 : -1;
            if (selectedCpu < -1) selectedCpu = count - 1;
            if (selectedCpu >= count) selectedCpu = -1;
        }
        refreshCpu();
    }

    public void startJob() {
        if (isClientSide()) {
            sendClientAction("startJob");
            return;
        }
        IGrid grid = grid();
        if (grid == null || result == null || result.simulation()) return;
        List<ICraftingCPU> cpus = cpus();
        ICraftingCPU cpu = selectedCpu < 0 || selectedCpu >= cpus.size() ? null : cpus.get(selectedCpu);
        ICraftingSubmitResult submitted = grid.getCraftingService().submitJob(result, null, cpu, true, getActionSource());
        setAutoStart(false);
        if (submitted.successful()) {
            host.returnToMainMenu(getPlayer(), this);
        } else {
            submitError = new SyncableSubmitResult(submitted);
        }
    }

    public void replan() {
        if (isClientSide()) {
            sendClientAction("replan");
            return;
        }
        if (whatToCraft != null && result != null) planJob(whatToCraft, result.finalOutput().amount(), CalculationStrategy.CRAFT_LESS);
    }

    public void goBack() {
        if (isClientSide()) {
            sendClientAction("back");
            return;
        }
        host.returnToMainMenu(getPlayer(), this);
    }

    /** A submit error as the client shows it. */
    public static class SyncableSubmitResult {
        private final ICraftingSubmitResult result;

        public SyncableSubmitResult(ICraftingSubmitResult result) {
            this.result = result;
        }

        public ICraftingSubmitResult get() {
            return result;
        }
    }
}
