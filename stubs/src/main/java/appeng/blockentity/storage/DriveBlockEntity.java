// Stand-in for AE2's appeng.blockentity.storage.DriveBlockEntity: ten cell slots, each cell mounted into the grid
// through a DriveWatcher; the drive persists a cell as soon as its contents change and saves its cell items with the
// level.
package appeng.blockentity.storage;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.storage.DriveWatcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DriveBlockEntity extends AENetworkedBlockEntity implements IChestOrDrive, IStorageProvider, ISaveProvider {
    private final StorageCell[] inventories = new StorageCell[10];
    private final DriveWatcher[] watchers = new DriveWatcher[10];
    private final ItemStack[] cells = new ItemStack[10];

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IStorageProvider.class, this);
    }

    public void setCell(int slot, ItemStack stack) {
        cells[slot] = stack;
        inventories[slot] = StorageCells.getCellInventory(stack, this);
        watchers[slot] = inventories[slot] == null ? null : new DriveWatcher(inventories[slot], this::setChanged);
    }

    @Override
    public int getCellCount() {
        return inventories.length;
    }

    @Override
    public @Nullable MEStorage getCellInventory(int slot) {
        return watchers[slot];
    }

    @Override
    public @Nullable StorageCell getOriginalCellInventory(int slot) {
        return inventories[slot];
    }

    @Override
    public boolean isPowered() {
        return getMainNode().isPowered();
    }

    @Override
    public void mountInventories(IStorageMounts storageMounts) {
        if (!getMainNode().isOnline()) return;
        // Each watcher is mounted at the default priority in this stub, unlike AE2's drive, which
        // mounts its cells at the drive's own priority setting.
        for (DriveWatcher watcher : watchers) if (watcher != null) storageMounts.mount(watcher);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (int slot = 0; slot < cells.length; slot++) {
            if (cells[slot] != null && !cells[slot].isEmpty()) tag.put("cell" + slot, cells[slot].save(registries));
        }
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        for (int slot = 0; slot < cells.length; slot++) {
            setCell(slot, ItemStack.parseOptional(registries, tag.getCompound("cell" + slot)));
        }
    }

    @Override
    public void saveChanges() {
        for (StorageCell inventory : inventories) if (inventory != null) inventory.persist();
        super.saveChanges();
    }
}
