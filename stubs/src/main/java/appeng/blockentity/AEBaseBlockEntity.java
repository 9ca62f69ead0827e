// Stand-in for AE2's appeng.blockentity.AEBaseBlockEntity: AE2's block entity base; what it holds drops when its
// block is broken.
package appeng.blockentity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBaseBlockEntity extends BlockEntity {
    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void saveChanges() {
        setChanged();
    }

    public void onReady() {
    }

    /** AE2's block entities read their saved data here. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
    }

    /** The block's name, as the block entity shows itself in terminals. */
    public Component getName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    /** The item of the block this block entity belongs to. */
    public Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    /** What the block drops beyond itself when it is broken. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /** Empties the block entity once its drops are taken. */
    public void clearContent() {
    }
}
