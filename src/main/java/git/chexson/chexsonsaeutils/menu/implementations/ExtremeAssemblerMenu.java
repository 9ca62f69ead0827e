/*
 * Menu for the extreme assembler block entity that adds only player inventory slots and routes all
 * pattern-matrix traffic through a PatternMatrixMenuLink, with the host as the matrix source.
 * Client-bound apply calls update the link's view, and server-bound search and visible-slot
 * requests are answered by the link. Clicks tagged with the pattern click id are diverted away
 * from normal AE slot actions. On the server, each broadcast pushes matrix deltas before the base
 * menu's own sync runs.
 */
package git.chexson.chexsonsaeutils.menu.implementations;

import appeng.menu.AEBaseMenu;
import appeng.menu.implementations.MenuTypeBuilder;

import git.chexson.chexsonsaeutils.blockentity.crafting.ExtremeAssemblerBlockEntity;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixInteraction;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixMenuLink;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntry;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStack;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixServerTarget;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixTarget;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Bridges the extreme assembler's search/page-view contract to the shared pattern-matrix protocol. */
public class ExtremeAssemblerMenu extends AEBaseMenu implements PatternMatrixTarget, PatternMatrixServerTarget {
    /**
     * buildUnregistered yields a type that still has to be registered; if the id string fails to
     * parse, requireNonNull throws during class initialisation.
     */
    public static final MenuType<ExtremeAssemblerMenu> TYPE = MenuTypeBuilder
            .create(ExtremeAssemblerMenu::new, ExtremeAssemblerBlockEntity.class)
            .buildUnregistered(java.util.Objects.requireNonNull(
                    net.minecraft.resources.ResourceLocation.tryParse("chexsonsaeutils:extreme_assembler")));

    private final ExtremeAssemblerBlockEntity host;
    private final PatternMatrixMenuLink matrix;

    public ExtremeAssemblerMenu(int id, Inventory playerInventory, ExtremeAssemblerBlockEntity host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
        // The link keeps this menu and reads its container id and player later, so one link is
        // created per opened menu.
        this.matrix = new PatternMatrixMenuLink(this, host);
        // Only player inventory slots become real menu slots; matrix cells are reached through
        // click ids and matrix packets instead.
        createPlayerInventorySlots(playerInventory);
    }

    public ExtremeAssemblerBlockEntity getHost() {
        return host;
    }

    /** Flushes incremental matrix updates before the normal AE broadcast work runs. */
    @Override
    public void broadcastChanges() {
        // broadcastChanges also runs on the client; only diff against the host on the server.
        if (isServerSide()) {
            matrix.serverBroadcastChanges();
        }

        super.broadcastChanges();
    }

    @Override
    public boolean matchesContainerId(int containerId) {
        // Delegated so that packets carrying an earlier menu's container id are rejected.
        return matrix.matchesContainerId(containerId);
    }

    @Override
    public void applyMatrixEntries(int totalSlots, java.util.List<PatternMatrixEntry> entries) {
        matrix.applyMatrixEntries(totalSlots, entries);
    }

    @Override
    public void applyMatrixMatches(long[] bits, int matchCount) {
        matrix.applyMatrixMatches(bits, matchCount);
    }

    @Override
    public void applyMatrixRealStacks(java.util.List<PatternMatrixRealStack> stacks) {
        matrix.applyMatrixRealStacks(stacks);
    }

    @Override
    public PatternMatrixClientView matrixView() {
        return matrix.matrixView();
    }

    public PatternMatrixMenuLink matrixLink() {
        return matrix;
    }

    /** Left/right click on a matrix cell places or picks a carried pattern. */
    @Override
    public void doAction(ServerPlayer player, appeng.helpers.InventoryAction action, int slot, long id) {
        // Only the pattern click id is handled here; the machine-column id and every other id fall
        // through to AE's default handling.
        if (id == PatternMatrixInteraction.MATRIX_PATTERN_ID) {
            // The link confirms that the player's open menu is this one before it changes the host
            // inventory.
            matrix.handleMatrixClick(action, slot, player);
            return;
        }

        super.doAction(player, action, slot, id);
    }

    @Override
    public void handleMatrixSearch(String query, ServerPlayer owner) {
        matrix.handleMatrixSearch(query, owner);
    }

    @Override
    public void handleMatrixVisibleRequest(int[] globalSlots, ServerPlayer owner) {
        matrix.handleMatrixVisibleRequest(globalSlots, owner);
    }

    /** Inserts the given stack into the matrix and returns how many items were accepted. */
    protected int transferStackToMenu(ItemStack input) {
        // Returns 0 for an empty stack or one the host refuses; a copy is inserted, so input
        // itself is not shrunk here.
        return PatternMatrixInteraction.shiftInsertIntoMatrix(host, input);
    }
}
