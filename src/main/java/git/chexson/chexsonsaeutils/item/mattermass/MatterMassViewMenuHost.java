package git.chexson.chexsonsaeutils.item.mattermass;

import appeng.api.implementations.menuobjects.ItemMenuHost;
import appeng.api.networking.IGridNode;
import appeng.api.storage.ILinkStatus;
import appeng.api.storage.ITerminalHost;
import appeng.api.storage.MEStorage;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.ItemMenuHostLocator;
import appeng.menu.me.common.MEStorageMenu;

import git.chexson.chexsonsaeutils.modid.ModIds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The held matter mass as the host of AE2's storage view: the view shows the contents kept under the mass's UUID,
 * with no grid behind it.
 */
public class MatterMassViewMenuHost extends ItemMenuHost<MatterMassItem> implements ITerminalHost {
    public static final MenuType<MEStorageMenu> TYPE = MenuTypeBuilder
            .create((id, inventory, host) -> new MEStorageMenu(MatterMassViewMenuHost.TYPE, id, inventory, host),
                    MatterMassViewMenuHost.class)
            .buildUnregistered(ResourceLocation.fromNamespaceAndPath(ModIds.MODID, "matter_mass_view"));

    public MatterMassViewMenuHost(MatterMassItem item, Player player, ItemMenuHostLocator locator) {
        super(item, player, locator);
    }

    @Override
    public @Nullable IGridNode getGridNode() {
        return null;
    }

    @Override
    public ILinkStatus getLinkStatus() {
        return ILinkStatus.ofConnected();
    }

    /**
     * The contents of the held mass, on the server; null on the client or once the hand no longer holds this item.
     */
    @Override
    public @Nullable MEStorage getInventory() {
        ItemStack stack = getItemStack();
        if (!(getPlayer().level() instanceof ServerLevel level) || stack.getItem() != getItem()) {
            return null;
        }
        return MatterMassSavedData.get(level.getServer().overworld()).inventory(MatterMassItem.getOrCreateUuid(stack));
    }
}
