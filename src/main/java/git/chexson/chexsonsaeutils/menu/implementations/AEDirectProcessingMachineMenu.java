package git.chexson.chexsonsaeutils.menu.implementations;

import appeng.menu.AEBaseMenu;
import appeng.menu.implementations.MenuTypeBuilder;

import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRulesRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeConfigImportRequest;
import git.chexson.chexsonsaeutils.menu.directprocessing.MachineBindingMatrixSourceImpl;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixInteraction;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixMenuLink;
import git.chexson.chexsonsaeutils.network.directprocessing.rules.DirectProcessingPackRulesPayload;
import git.chexson.chexsonsaeutils.network.directprocessing.rules.DirectProcessingPackRulesTarget;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntry;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStack;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixServerTarget;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixTarget;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The direct-processing machine's menu: its binding inventory as a matrix of machine slots (kept in step with the
 * client, and clicked, through the shared pattern-matrix link), the pack rules the client needs to tell which
 * machines may be bound (sent once the menu is open and again whenever the server's rules are replaced), and the
 * recipes imported from JEI.
 */
public class AEDirectProcessingMachineMenu extends AEBaseMenu
        implements DirectProcessingPackRulesTarget, PatternMatrixTarget, PatternMatrixServerTarget {
    public static final MenuType<AEDirectProcessingMachineMenu> TYPE =
            MenuTypeBuilder.create(AEDirectProcessingMachineMenu::new, AEDirectProcessingMachineBlockEntity.class)
                    .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:ae_direct_processing_machine"));

    private final AEDirectProcessingMachineBlockEntity host;
    private final PatternMatrixMenuLink matrix;
    private long sentRulesEpoch = -1L;

    public AEDirectProcessingMachineMenu(int id, Inventory playerInventory, AEDirectProcessingMachineBlockEntity host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
        this.matrix = new PatternMatrixMenuLink(this, new MachineBindingMatrixSourceImpl(host));
        createPlayerInventorySlots(playerInventory);
    }

    public PatternMatrixMenuLink matrixLink() {
        return matrix;
    }

    @Override
    public void broadcastChanges() {
        // Sent from here rather than the constructor, so the client's menu is open when the rules arrive.
        long epoch = DirectProcessingPackRulesRegistry.epoch();
        if (isServerSide() && sentRulesEpoch != epoch && getPlayer() instanceof ServerPlayer player) {
            sentRulesEpoch = epoch;
            PacketDistributor.sendToPlayer(player,
                    new DirectProcessingPackRulesPayload(containerId, DirectProcessingPackRulesRegistry.current().toJson()));
        }
        matrix.serverBroadcastChanges();
        super.broadcastChanges();
    }

    @Override
    public boolean matchesContainerId(int containerId) {
        return matrix.matchesContainerId(containerId);
    }

    @Override
    public void applyMatrixEntries(int totalSlots, List<PatternMatrixEntry> entries) {
        matrix.applyMatrixEntries(totalSlots, entries);
    }

    @Override
    public void applyMatrixMatches(long[] bits, int matchCount) {
        matrix.applyMatrixMatches(bits, matchCount);
    }

    @Override
    public void applyMatrixRealStacks(List<PatternMatrixRealStack> stacks) {
        matrix.applyMatrixRealStacks(stacks);
    }

    @Override
    public PatternMatrixClientView matrixView() {
        return matrix.matrixView();
    }

    /** A click on a binding cell binds the machine on the cursor or takes the bound one out. */
    @Override
    public void doAction(ServerPlayer player, appeng.helpers.InventoryAction action, int slot, long id) {
        if (id == PatternMatrixInteraction.MATRIX_PATTERN_ID) {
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

    @Override
    public void applyPackRulesSnapshot(String json) {
        DirectProcessingPackRulesRegistry.applyClientSnapshot(json);
    }

    /**
     * One batch of a JEI import, on the server; a refused batch is reported to the player.
     */
    public void importJeiRecipes(MachineRecipeConfigImportRequest request) {
        if (isServerSide() && !host.importRecipes(request)) {
            getPlayer().sendSystemMessage(Component.translatable("gui.chexsonsaeutils.direct_processing.import_refused",
                    String.join(", ", request.recipeTypeIds().stream().map(ResourceLocation::toString).toList())));
        }
    }
}
