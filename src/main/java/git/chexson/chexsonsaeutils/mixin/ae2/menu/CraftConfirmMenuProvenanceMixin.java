/*
 * Adds two synced provenance fields to AE2's CraftConfirmMenu and exposes them through
 * MenuProvenanceHost. After construction the server copy registers with
 * ConfirmMenuProvenanceRegistry for its player. A later chexsonsaeutils$setMenuProvenance call
 * writes the fields, and AE2's GuiSync then copies them to the client copy, which only reads them.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.crafting.solve.ConfirmMenuProvenanceRegistry;
import git.chexson.chexsonsaeutils.crafting.solve.MenuProvenanceHost;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The confirm menu carries the provenance of the plan it shows. On the server the menu registers
 * for its player, so planning publishes time and solver to it; the synced fields carry both to the
 * client's confirm screen.
 */
@Mixin(value = CraftConfirmMenu.class, remap = false)
public abstract class CraftConfirmMenuProvenanceMixin extends AEBaseMenu implements MenuProvenanceHost {
    /**
     * Stays -1 until a provenance is set. The sync ids 9001 and 9002 are kept apart from the other
     * GuiSync ids on this menu, such as 9301 and 9302.
     */
    @Unique
    @GuiSync(9001)
    public long chexsonsaeutils$provenanceMillis = -1;

    @Unique
    @GuiSync(9002)
    public String chexsonsaeutils$provenanceSolver = "";

    /**
     * Present only so the class compiles against AEBaseMenu's constructor; Mixin does not merge a
     * mixin constructor into the target.
     */
    protected CraftConfirmMenuProvenanceMixin(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id, playerInventory, host);
    }

    /**
     * Runs at the tail of the constructor, so the menu is fully built before the registry can
     * reach it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void chexsonsaeutils$registerProvenance(CallbackInfo callback) {
        // Client copies never register, because they only receive values through sync.
        if (isServerSide()) {
            ConfirmMenuProvenanceRegistry.register(getPlayer(), this);
        }
    }

    @Override
    public long chexsonsaeutils$menuProvenanceMillis() {
        return chexsonsaeutils$provenanceMillis;
    }

    @Override
    public String chexsonsaeutils$menuProvenanceSolver() {
        return chexsonsaeutils$provenanceSolver;
    }

    @Override
    public void chexsonsaeutils$setMenuProvenance(long provenanceMillis, String provenanceSolver) {
        chexsonsaeutils$provenanceMillis = provenanceMillis;
        // A null solver is stored as an empty string, so the synced field never holds null.
        chexsonsaeutils$provenanceSolver = provenanceSolver == null ? "" : provenanceSolver;
    }
}
