// Stand-in for AE2's appeng.blockentity.AEBaseBlockEntity: AE2's block entity base: its item and name, the way its
// block faces, its saved data (read through loadTag), settings it exports to a dismantled item; what it holds drops
// when its block is broken.
package appeng.blockentity;

import appeng.api.orientation.BlockOrientation;
import appeng.util.SettingsFrom;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBaseBlockEntity extends BlockEntity {
    private static final Map<BlockEntityType<?>, Item> ITEMS = new ConcurrentHashMap<>();

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The item that stands for block entities of the type. */
    public static void registerBlockEntityItem(BlockEntityType<?> type, Item item) {
        ITEMS.put(type, item);
    }

    public Item getItemFromBlockEntity() {
        Item item = ITEMS.get(getType());
        return item != null ? item : getBlockState().getBlock().asItem();
    }

    public Component getName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    public BlockOrientation getOrientation() {
        return BlockOrientation.get(getBlockState());
    }

    /** The block now faces another way. */
    protected void onOrientationChanged(BlockOrientation orientation) {
    }

    /** The player placed the block. */
    public void setOwner(Player player) {
    }

    public void saveChanges() {
        setChanged();
    }

    public void onReady() {
    }

    /** The block entity's chunk unloads; the block stays in the world. */
    public void onChunkUnloaded() {
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
    }

    public void importSettings(SettingsFrom mode, DataComponentMap input, Player player) {
    }

    /** What the block drops beyond itself when it is broken. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /** Empties the block entity once its drops are taken. */
    public void clearContent() {
    }
}
