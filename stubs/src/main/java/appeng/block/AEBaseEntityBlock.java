// Stand-in for AE2's appeng.block.AEBaseEntityBlock: a block bound to one block entity type and its tickers; its placer
// owns the block entity.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends Block implements EntityBlock {
    private @Nullable Class<T> blockEntityClass;
    private @Nullable BlockEntityType<T> blockEntityType;
    private @Nullable BlockEntityTicker<T> clientTicker;
    private @Nullable BlockEntityTicker<T> serverTicker;

    protected AEBaseEntityBlock(Properties properties) {
        super(properties);
    }

    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
            @Nullable BlockEntityTicker<T> clientTicker, @Nullable BlockEntityTicker<T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    public BlockEntityType<T> getBlockEntityType() {
        return blockEntityType;
    }

    public @Nullable T getBlockEntity(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity) ? blockEntityClass.cast(blockEntity) : null;
    }

    /** The player who placed the block owns its block entity. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        T blockEntity = getBlockEntity(level, pos);
        if (blockEntity != null && placer instanceof Player player) blockEntity.setOwner(player);
    }

    /** A removed block drops what its block entity holds, then the block entity empties itself. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This runs on every server call, even when newState is the same block with other
        // properties, and it never goes on to Block.onRemove, which in vanilla removes the block
        // entity once the block changes; AE2's own version skips same-block changes and then calls
        // that method.
        T blockEntity = getBlockEntity(level, pos);
        if (blockEntity != null && !level.isClientSide()) {
            List<ItemStack> drops = new ArrayList<>();
            blockEntity.addAdditionalDrops(level, pos, drops);
            blockEntity.clearContent();
            for (ItemStack drop : drops) {
                level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
            }
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> @Nullable BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) return null;
        return (BlockEntityTicker<E>) (level.isClientSide() ? clientTicker : serverTicker);
    }
}
