// Stand-in for AE2's appeng.api.storage.StorageCells: the registered cell handlers.
package appeng.api.storage;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>();

    private StorageCells() {}

    public static void addCellHandler(ICellHandler handler) {
        if (HANDLERS.contains(handler)) throw new IllegalArgumentException("Cell handler " + handler + " is already registered");
        HANDLERS.add(handler);
    }

    public static @Nullable ICellHandler getHandler(ItemStack stack) {
        if (stack.isEmpty()) return null;
        for (ICellHandler handler : HANDLERS) if (handler.isCell(stack)) return handler;
        return null;
    }

    public static @Nullable StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        ICellHandler handler = getHandler(stack);
        return handler == null ? null : handler.getCellInventory(stack, host);
    }
}
