/*
 * Receives the amount screen's order on the server and routes it. handle checks that the payload
 * matches the player's open amount menu and may deduct stock through missing. Small plain requests
 * then go to the compatibility layer or the standard confirm, while final-total and large requests
 * open WideCraftConfirmMenu at the same locator and configure it. Runtime failures, an unverified
 * stock reading among them, are logged and reported to the player.
 */
package git.chexson.chexsonsaeutils.menu.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.me.crafting.CraftAmountMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibility;
import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibilityAccess;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningLevelRouter;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryAccess;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventorySnapshot;

import java.math.BigInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

// 在服务端处理数量编辑页的下单请求；失败时记录日志并通知玩家。
public final class WideCraftRequestHandler {
    private WideCraftRequestHandler() {
    }

    public static void handle(final WideCraftRequestPayload request, final Player player) {
        // 拒绝错页和过期容器。
        if (!(player instanceof ServerPlayer server)
                || !(player.containerMenu instanceof CraftAmountMenu menu)
                || menu.containerId != request.containerId()
                || !menu.stillValid(player)) return;
        final GenericStack target = menu.getWhatToCraft();
        final MenuHostLocator locator = menu.getLocator();
        final IActionHost host = menu.getTarget() instanceof IActionHost actionHost ? actionHost : null;
        if (target == null || locator == null || host == null || host.getActionableNode() == null) return;
        // Only used to ask the router whether graph planning is available for amounts beyond a
        // long.
        final IGrid grid = host.getActionableNode().getGrid();
        final CraftingRequestCompatibility compatibility = CraftingRequestCompatibilityAccess.get();
        try {
            // Applied before routing, so every later path sees the menu's final-total flag.
            compatibility.finalTotal(menu, request.finalTotal());
            BigInteger amount = request.amount();
            if (request.missing() || request.finalTotal()) {
                amount = missing(menu, server, amount);
                // Zero left means stock already covers the request, so the screen closes without a
                // job: 500 wanted with 600 stored gives 0.
                if (amount.signum() == 0) {
                    menu.getHost().returnToMainMenu(player, menu);
                    return;
                }
            }
            if (!request.finalTotal() && compatibility.submit(menu, amount, false, request.autoStart())) {
                return;
            }
            // Final-total requests always take the wide path, even small ones: 1000 wanted as a
            // final total with 400 stored becomes 600 on the wide confirm menu.
            if (!request.finalTotal()
                    && amount.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0) {
                menu.confirm(amount.intValueExact(), false, request.autoStart());
            } else {
                if (amount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0
                        && !PlanningLevelRouter.shouldUseGraphPlanning(grid)) {
                    // 超出 long 范围且不走图规划时拒绝。
                    server.sendSystemMessage(Component.translatable("gui.chexsonsaeutils.wide_request.requires_cpu"));
                    return;
                }
                if (MenuOpener.open(WideCraftConfirmMenu.TYPE, server, locator)
                        && server.containerMenu instanceof WideCraftConfirmMenu confirm) {
                    // The typed amount goes in alongside the reduced one so goBack can restore
                    // what the player entered.
                    confirm.configure(target.what(), request.amount(), amount,
                            request.finalTotal(), request.missing(), request.autoStart());
                }
            }
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error(
                    "精确下单失败：player={} target={} amount={}",
                    player.getUUID(), target.what(), request.amount(), failure);
            // 向玩家报告失败，仅返回异常消息；详细信息保留在日志。
            server.sendSystemMessage(Component.translatable(
                    "gui.chexsonsaeutils.wide_request.failed", failure.getMessage()));
        }
    }

    /**
     * Only called from handle after its host checks, which the cast relies on; resolve gets the
     * missing flag set, so stock is always deducted.
     */
    private static BigInteger missing(final CraftAmountMenu menu, final ServerPlayer player, final BigInteger amount) {
        final IGrid grid = ((IActionHost) menu.getTarget()).getActionableNode().getGrid();
        final AEKey key = menu.getWhatToCraft().what();
        final TerminalInventorySnapshot snapshot = TerminalInventoryAccess.reader().read(grid, player.server);
        // 库存读数未确认时拒绝，而非按零处理。
        if (snapshot.unverified().containsKey(key)) {
            throw new IllegalStateException("目标库存读数未确认，不能计算最终总数");
        }
        // A key missing from a verified snapshot counts as zero stock.
        final StorageAmount stock = snapshot.amounts().getOrDefault(key, StorageAmount.ZERO);
        return WideCraftRequestAmounts.resolve(amount, true, false, stock);
    }
}
