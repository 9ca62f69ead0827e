// Stand-in for AE2's appeng.menu.locator.MenuLocators: locators for parts, block entities and items in a player's hand,
// and their packets.
package appeng.menu.locator;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.parts.AEBasePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class MenuLocators {
    private MenuLocators() {}

    public static MenuHostLocator forPart(IPart part) {
        AEBasePart base = (AEBasePart) part;
        return new PartLocator(base.getBlockEntity().getBlockPos(), base.getSide());
    }

    public static MenuHostLocator forBlockEntity(BlockEntity blockEntity) {
        return new BlockEntityLocator(blockEntity.getBlockPos());
    }

    /**
     * The player is ignored here, and the locator keeps only the hand, so it finds whatever that
     * hand holds when it is located. AE2 instead turns the hand into the player's inventory slot
     * (the selected hotbar slot or the offhand slot).
     */
    public static ItemMenuHostLocator forHand(Player player, InteractionHand hand) {
        return new HandLocator(hand);
    }

    public static MenuHostLocator readFromPacket(FriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> new BlockEntityLocator(buf.readBlockPos());
            case 1 -> {
                BlockPos pos = buf.readBlockPos();
                int side = buf.readByte();
                yield new PartLocator(pos, side < 0 ? null : Direction.values()[side]);
            }
            case 2 -> new HandLocator(buf.readEnum(InteractionHand.class));
            default -> throw new IllegalArgumentException("Unknown menu locator");
        };
    }

    record BlockEntityLocator(BlockPos pos) implements MenuHostLocator {
        @Override
        public <T> @Nullable T locate(Player player, Class<T> hostInterface) {
            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            return hostInterface.isInstance(blockEntity) ? hostInterface.cast(blockEntity) : null;
        }

        @Override
        public void writeToPacket(FriendlyByteBuf buf) {
            buf.writeByte(0);
            buf.writeBlockPos(pos);
        }
    }

    record PartLocator(BlockPos pos, @Nullable Direction side) implements MenuHostLocator {
        @Override
        public <T> @Nullable T locate(Player player, Class<T> hostInterface) {
            if (!(player.level().getBlockEntity(pos) instanceof IPartHost host)) return null;
            IPart part = host.getPart(side);
            return hostInterface.isInstance(part) ? hostInterface.cast(part) : null;
        }

        @Override
        public void writeToPacket(FriendlyByteBuf buf) {
            buf.writeByte(1);
            buf.writeBlockPos(pos);
            buf.writeByte(side == null ? -1 : side.ordinal());
        }
    }

    record HandLocator(InteractionHand hand) implements ItemMenuHostLocator {
        @Override
        public ItemStack locateItem(Player player) {
            return player.getItemInHand(hand);
        }

        @Override
        public void writeToPacket(FriendlyByteBuf buf) {
            buf.writeByte(2);
            buf.writeEnum(hand);
        }
    }
}
