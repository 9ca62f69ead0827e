package git.chexson.chexsonsaeutils.menu.implementations;

import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.crafting.CraftingCPUMenu;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoCraftingDisplay;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * AE2's CPU menu for a parallel CPU host. The host offers several CPUs (its idle one and one per
 * running job); the menu shows one of them at a time and cycles through them.
 */
public class ParallelCraftingCPUMenu extends CraftingCPUMenu {
    private static MenuTypeBuilder.MenuFactory<ParallelCraftingCPUMenu, AE2ParallelCpuToolBlockEntity> factory =
            ParallelCraftingCPUMenu::new;

    private final AE2ParallelCpuToolBlockEntity host;
    @Nullable
    private ParallelCraftingCPU selected;
    /** The shown CPU's serial for the client; -1 before one is chosen. */
    @GuiSync(1160)
    public int selectedCpuSerial = -1;

    public ParallelCraftingCPUMenu(int id, Inventory inventory, AE2ParallelCpuToolBlockEntity host) {
        super(ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_CPU_MENU.get(), id, inventory, host);
        this.host = host;
        registerClientAction("cycleCpu", Boolean.class, this::cycleSelectedCPU);
        if (isServerSide()) {
            // A running job is shown first; the idle CPU only when nothing runs.
            List<ParallelCraftingCPU> cpus = host.getCluster().cpus();
            select(cpus.size() > 1 ? cpus.get(1) : cpus.getFirst());
        }
    }

    /** Lets an integration open its own subclass of this menu for the host. */
    public static void bindFactory(MenuTypeBuilder.MenuFactory<ParallelCraftingCPUMenu, AE2ParallelCpuToolBlockEntity> menuFactory) {
        factory = Objects.requireNonNull(menuFactory);
    }

    /** Builds the menu through the bound factory. */
    public static ParallelCraftingCPUMenu create(int id, Inventory inventory, AE2ParallelCpuToolBlockEntity host) {
        return factory.create(id, inventory, host);
    }

    public int getSelectedCpuSerial() {
        return selectedCpuSerial;
    }

    /** The CPU shown, on the server; null on the client. */
    @Nullable
    public ParallelCraftingCPU selectedCpu() {
        return selected;
    }

    /** Shows the next or previous CPU of the host, wrapping around at either end. */
    public void cycleSelectedCPU(boolean forward) {
        if (isClientSide()) {
            sendClientAction("cycleCpu", forward);
            return;
        }
        List<ParallelCraftingCPU> cpus = host.getCluster().cpus();
        int index = Math.max(0, cpus.indexOf(selected));
        select(cpus.get(Math.floorMod(index + (forward ? 1 : -1), cpus.size())));
    }

    @Override
    public void broadcastChanges() {
        // A job that ended took its CPU with it; the idle CPU is shown instead.
        if (isServerSide() && !host.getCluster().cpus().contains(selected)) {
            select(host.getCluster().cpus().getFirst());
        }
        super.broadcastChanges();
        // NeoECOAE's CPU display shows the selected CPU's exact amounts.
        if (isServerSide() && selected != null && ModList.get().isLoaded("neoecoae")) {
            NeoEcoCraftingDisplay.send(this, selected, false);
        }
    }

    private void select(ParallelCraftingCPU cpu) {
        selected = cpu;
        selectedCpuSerial = cpu.serial();
        setCPU(cpu);
    }
}
