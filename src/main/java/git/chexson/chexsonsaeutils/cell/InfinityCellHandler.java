/*
 * AE2 cell handler for the infinity cell item. It recognises only that item and builds a fresh
 * inventory view over the given stack and save host on each request. The view's class depends on
 * whether NeoECOAE is loaded.
 */
package git.chexson.chexsonsaeutils.cell;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae.NeoEcoInfinityCellInventory;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Hands AE2 the inventory of an infinity cell; with NeoECOAE loaded, the variant NeoECOAE can read exactly. */
public final class InfinityCellHandler implements ICellHandler {
    @Override
    public boolean isCell(ItemStack stack) {
        return stack.is(ChexsonsaeutilsContent.INFINITY_CELL.get());
    }

    @Override
    public @Nullable StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        // Any other stack gets null, so AE2 can try other handlers.
        if (!isCell(stack)) {
            return null;
        }
        // The choice is made on every call from the mod list; both variants read the same stack
        // component.
        return ModList.get().isLoaded("neoecoae")
                ? new NeoEcoInfinityCellInventory(stack, host)
                : new InfinityCellInventory(stack, host);
    }
}
