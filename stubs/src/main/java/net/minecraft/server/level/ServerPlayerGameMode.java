// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player using the item in a hand in the air
// or on a block (the block reacts to the item first, then to the bare use, then the item's own use on the block runs);
// a player breaking a block; and the player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (this.gameType == gameType) return false;
        this.gameType = gameType;
        return true;
    }

    /** The player breaks the block: it drops its item and what its block entity holds. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        return player.level().destroyBlock(pos, true);
    }

    /**
     * The player uses the item in a hand in the air; the hand then holds the stack the use hands back. An empty hand,
     * an item on cooldown or a spectator does nothing.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty() || gameType == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!stack.isEmpty()) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                if (withItem.consumesAction() || withItem == ItemInteractionResult.FAIL) return withItem.result();
            } else {
                InteractionResult bare = state.useWithoutItem(level, player, hit);
                if (bare.consumesAction()) return bare;
            }
            return stack.getItem().useOn(new UseOnContext(player, hand, hit));
        }
        return state.useWithoutItem(level, player, hit);
    }
}
