package git.chexson.chexsonsaeutils.menu.implementations;

import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.crafting.CraftingCPUMenu;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae.NeoEcoCraftingDisplay;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * AE2's CPU menu for a parallel CPU host. The host offers several CPUs (its idle one and one per
 * running job); the menu shows one of them at a time and cycles through them. The shown CPU's exact
 * amounts go to the client in {@link ExactCraftingCpuPayload}s whenever they change (with NeoECOAE loaded, through
 * its CPU display).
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
    /** On the server: what was sent last. On the client: what arrived last, for the CPU of that serial. */
    private int exactSerial = -1;
    @Nullable
    private CraftingCpuAmounts exactAmounts;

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

    /** On the client: the shown CPU's exact amounts as last received; null until they arrive for that CPU. */
    @Nullable
    public CraftingCpuAmounts exactAmounts() {
        return exactSerial == selectedCpuSerial ? exactAmounts : null;
    }

    /** On the client: the exact amounts the server sent for the CPU of that serial. */
    public void receiveExactAmounts(int serial, CraftingCpuAmounts amounts) {
        exactSerial = serial;
        exactAmounts = amounts;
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
        // Sent after the serial is synced; the client keeps them only while that CPU is shown. With NeoECOAE loaded
        // its CPU display sends them instead (at most every ten ticks), to this screen and its status host alike.
        if (isServerSide() && ModList.get().isLoaded("neoecoae")) {
            NeoEcoCraftingDisplay.send(this, selected, false);
        } else if (isServerSide() && getPlayer() instanceof ServerPlayer player) {
            CraftingCpuAmounts amounts = selected.exactMenuAmounts();
            if (exactSerial != selectedCpuSerial || !amounts.equals(exactAmounts)) {
                exactSerial = selectedCpuSerial;
                exactAmounts = amounts;
                PacketDistributor.sendToPlayer(player, new ExactCraftingCpuPayload(containerId, exactSerial, amounts));
            }
        }
    }

    private void select(ParallelCraftingCPU cpu) {
        selected = cpu;
        selectedCpuSerial = cpu.serial();
        setCPU(cpu);
    }
}
