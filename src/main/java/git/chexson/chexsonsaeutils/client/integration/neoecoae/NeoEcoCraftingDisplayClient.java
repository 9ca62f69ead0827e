/*
 * Feeds exact crafting CPU amounts from ExactCraftingCpuPayload into NeoEco's big-order status
 * display. The payload handler stores the amounts for the menu whose selected CPU serial matches
 * the payload, then applies them at once. Each screen pre-render reapplies them while that menu's
 * screen is drawn and drops them otherwise. register installs both the payload binding and the
 * render listener.
 */
package git.chexson.chexsonsaeutils.client.integration.neoecoae;

import appeng.api.stacks.AEKey;
import appeng.client.gui.AEBaseScreen;
import appeng.menu.me.crafting.CraftingStatusMenu;

import cn.dancingsnow.neoecoae.api.me.menu.ECOBigOrderStatusHost;
import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.network.MapDelta;

import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.network.crafting.ExactCraftingCpuPayload;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoEcoCraftingDisplayClient {
    /**
     * owner and projection are set together in the payload handler and cleared together in render.
     */
    private static AbstractContainerMenu owner;
    private static Projection projection;

    private NeoEcoCraftingDisplayClient() {
    }

    public static void register() {
        ExactCraftingCpuPayload.bind((menu, payload) -> {
            // Ignores menus that are not NeoEco hosts, and payloads describing a CPU other than
            // the one currently selected.
            if (!(menu instanceof ECOBigOrderStatusHost)
                    || selected(menu) != payload.cpuSerial()) {
                return;
            }
            owner = menu;
            projection = new Projection(
                    payload.cpuSerial(),
                    delta(payload.amounts().stored()),
                    delta(payload.amounts().active()),
                    delta(payload.amounts().pending())
            );
            apply();
        });
        NeoForge.EVENT_BUS.addListener(NeoEcoCraftingDisplayClient::render);
    }

    /**
     * A pre-render of any other screen, or of a screen whose menu is not owner, clears the stored
     * state, so it is not reapplied after leaving the screen.
     */
    private static void render(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof AEBaseScreen<?> screen && screen.getMenu() == owner) {
            apply();
            return;
        }
        owner = null;
        projection = null;
    }

    private static void apply() {
        // Re-checks the selected serial, so switching CPUs in the open menu stops reapplying the
        // old CPU's amounts until a matching payload arrives.
        if (projection == null
                || !(owner instanceof ECOBigOrderStatusHost host)
                || selected(owner) != projection.serial) {
            return;
        }
        host.neoecoae$applyExactAmounts(
                projection.serial,
                true,
                projection.stored,
                projection.active,
                projection.pending
        );
    }

    /**
     * Menus that are neither AE2's crafting status menu nor ParallelCraftingCPUMenu yield -1, so
     * they match only a payload carrying serial -1.
     */
    private static int selected(AbstractContainerMenu menu) {
        return menu instanceof CraftingStatusMenu nativeMenu
                ? nativeMenu.getSelectedCpuSerial()
                : menu instanceof ParallelCraftingCPUMenu ownMenu ? ownMenu.getSelectedCpuSerial() : -1;
    }

    /**
     * Wraps each BigInteger as a finite ExactAmount in a delta with an empty key set; for example
     * {key: 5} becomes {key: finite 5}.
     */
    private static MapDelta<AEKey, ExactAmount> delta(Map<AEKey, BigInteger> values) {
        var map = new HashMap<AEKey, ExactAmount>();
        values.forEach((key, value) -> map.put(key, ExactAmount.finite(value)));
        return new MapDelta<>(Map.copyOf(map), Set.of());
    }

    private record Projection(
            int serial,
            MapDelta<AEKey, ExactAmount> stored,
            MapDelta<AEKey, ExactAmount> active,
            MapDelta<AEKey, ExactAmount> pending
    ) {
    }
}
