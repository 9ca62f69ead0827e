package git.chexson.chexsonsaeutils.item.mattermass;

import appeng.api.implementations.menuobjects.IMenuItem;
import appeng.menu.MenuOpener;
import appeng.menu.locator.ItemMenuHostLocator;
import appeng.menu.locator.MenuLocators;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A matter mass: a storage that lives in the world under the UUID its stack carries. Using it opens the storage view
 * of its contents.
 */
public class MatterMassItem extends Item implements IMenuItem {
    public MatterMassItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * The stack's UUID, given to it the first time it is asked for (on the server, as the mass is used or its view
     * reads it); the contents are kept under it.
     */
    public static UUID getOrCreateUuid(ItemStack stack) {
        UUID uuid = stack.get(MatterMassRegistration.MATTER_MASS_UUID.get());
        if (uuid == null) {
            uuid = UUID.randomUUID();
            stack.set(MatterMassRegistration.MATTER_MASS_UUID.get(), uuid);
        }
        return uuid;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            getOrCreateUuid(stack);
            MenuOpener.open(MatterMassViewMenuHost.TYPE, player, MenuLocators.forHand(player, hand));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public @Nullable MatterMassViewMenuHost getMenuHost(Player player, ItemMenuHostLocator locator,
            @Nullable BlockHitResult hitResult) {
        return new MatterMassViewMenuHost(this, player, locator);
    }
}
