/*
 * On the server, each broadcastChanges compares the menu's plan with the last one it synced. On a
 * change it stores the plan's exact byte total as a decimal string and bumps the revision. It then
 * encodes the plan's wide ledgers and sends them to the player as chunk payloads. On the client,
 * chunks arrive through receiveWidePlanChunk into a frame. The joined ledger text is read back
 * under the revision that was synced as a field.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.bigint.WideAmountMenuSource;
import git.chexson.chexsonsaeutils.bigint.WidePlanLedgerCodec;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkTarget;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanFrame;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanFrameImpl;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The confirm menu carries the exact amounts of the plan it shows: its exact byte count as a
 * synced field, and its exact ledger ({@link WidePlanLedgerCodec}) in {@link WidePlanChunkPayload}
 * chunks, which the client's copy joins again under the synced revision.
 */
@Mixin(value = CraftConfirmMenu.class, remap = false)
public abstract class CraftConfirmMenuWideAmountMixin extends AEBaseMenu implements WideAmountMenuSource, WidePlanChunkTarget {
    /**
     * AE2's current plan for this menu; it can be null, which the byte-count line below handles.
     */
    @Shadow
    private ICraftingPlan result;

    @Unique
    @GuiSync(9301)
    public String chexsonsaeutils$exactBytes = "";

    /**
     * Starts at -1, so the first plan synced goes out as revision 0, then 1, 2 and so on.
     */
    @Unique
    @GuiSync(9302)
    public long chexsonsaeutils$wideRevision = -1;

    /**
     * Compared by reference only, so a new plan object is synced again even if its contents are
     * equal.
     */
    @Unique
    private ICraftingPlan chexsonsaeutils$syncedPlan;

    /**
     * Client side: collects chunks and hands back the joined text for a given revision.
     */
    @Unique
    private final WidePlanFrame chexsonsaeutils$wideFrame = new WidePlanFrameImpl();

    protected CraftConfirmMenuWideAmountMixin(MenuType<?> type, int id, Inventory inventory, Object host) {
        super(type, id, inventory, host);
    }

    /** Runs once per new plan, after the menu has taken it from its calculation. */
    @Inject(method = "broadcastChanges", at = @At("TAIL"), remap = false)
    private void chexsonsaeutils$syncWideAmounts(CallbackInfo ci) {
        // Client copies return at once. Before any plan exists, result and the synced plan are
        // both null, so nothing is sent until AE2 sets a result.
        if (!isServerSide() || result == chexsonsaeutils$syncedPlan) {
            return;
        }
        chexsonsaeutils$syncedPlan = result;
        // A null plan gives an empty byte string; otherwise the exact value is kept as decimal
        // text, since it may exceed a long.
        chexsonsaeutils$exactBytes = result == null ? "" : WideAmountPlanCarrier.resolveBytes(result).exactValue().toString();
        // Incremented before splitting, so every chunk of this plan carries the same new revision
        // as the synced field.
        chexsonsaeutils$wideRevision++;
        String encoded = WidePlanLedgerCodec.encode(WideAmountPlanCarrier.resolveWideLedgers(result), getPlayer().registryAccess());
        if (getPlayer() instanceof ServerPlayer player) {
            // Each chunk carries the container id and revision, so the client can route it to this
            // menu and assemble it under that revision.
            for (WidePlanChunkPayload chunk : WidePlanChunkPayload.split(containerId, chexsonsaeutils$wideRevision, encoded)) {
                PacketDistributor.sendToPlayer(player, chunk);
            }
        }
    }

    @Override
    public String chexsonsaeutils$syncedExactBytes() {
        return chexsonsaeutils$exactBytes;
    }

    @Override
    public String chexsonsaeutils$syncedWideAmounts() {
        // Asks the frame for the text it completed under the revision currently synced.
        return chexsonsaeutils$wideFrame.completed(chexsonsaeutils$wideRevision);
    }

    @Override
    public void receiveWidePlanChunk(long revision, int index, int count, String data) {
        // Hands each arriving chunk to the frame with its revision, its position and the total
        // chunk count.
        chexsonsaeutils$wideFrame.accept(revision, index, count, data);
    }
}
