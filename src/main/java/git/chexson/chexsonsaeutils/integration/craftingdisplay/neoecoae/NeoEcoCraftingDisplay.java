package git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae;

import appeng.menu.me.crafting.CraftingCPUMenu;
import appeng.menu.me.crafting.CraftingStatusMenu;

import git.chexson.chexsonsaeutils.client.integration.neoecoae.NeoEcoCraftingDisplayClient;
import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;

import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * NeoECOAE crafting-display integration for the parallel CPU: binds the
 * {@link NeoEcoParallelCraftingCPUMenu} factory and sends exact CPU amounts to the client.
 */
public final class NeoEcoCraftingDisplay {

    private NeoEcoCraftingDisplay() {}

    public static void register() {
        ParallelCraftingCPUMenu.bindFactory(NeoEcoParallelCraftingCPUMenu::new);
    }

    /** Client-only half of the integration. */
    public static void registerClient() {
        NeoEcoCraftingDisplayClient.register();
    }

    /** Last-sent state per menu, used to dedupe and throttle the payload. */
    private static final WeakHashMap<CraftingCPUMenu, Sent> SENT = new WeakHashMap<>();

    private record Sent(int serial, int tick, CraftingCpuAmounts amounts) {}

    /**
     * Send this CPU's exact amounts to the menu's player. Unless forced, the same CPU is sent at
     * most once every 10 ticks, and only when its amounts changed.
     */
    public static void send(CraftingCPUMenu menu, ParallelCraftingCPU cpu, boolean force) {
        if (!(menu.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // -1 for menus that are neither AE2's status menu nor the parallel CPU menu, so those are
        // skipped.
        int serial =
                menu instanceof CraftingStatusMenu nativeMenu
                        ? nativeMenu.getSelectedCpuSerial()
                        : (menu instanceof ParallelCraftingCPUMenu ownMenu ? ownMenu.getSelectedCpuSerial() : -1);
        if (serial < 0) {
            return; // no CPU selected: nothing to display
        }

        var prior = SENT.get(menu);
        // Unforced calls for the same CPU within 10 ticks of the last record return early.
        // Example: recorded at tick 100, a call at tick 109 returns, one at tick 110 proceeds.
        if (!force && prior != null && prior.serial() == serial && player.tickCount - prior.tick() < 10) {
            return;
        }
        var amounts = cpu.exactMenuAmounts();
        // The record is refreshed even when nothing is sent, so each check restarts the 10-tick
        // window.
        SENT.put(menu, new Sent(serial, player.tickCount, amounts));
        // Sends only when forced, on first use, after a CPU switch, or when the amounts compare
        // unequal.
        if (force || prior == null || prior.serial() != serial || !prior.amounts().equals(amounts)) {
            PacketDistributor.sendToPlayer(
                    player, new ExactCraftingCpuPayload(menu.containerId, serial, amounts), new CustomPacketPayload[0]);
        }
    }
}
