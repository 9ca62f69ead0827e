/*
 * Exposes a direct-processing machine's binding inventory as a pattern-matrix source, using each
 * inventory slot index directly as its matrix slot. Placement is delegated to the host's
 * supported-machine check, and status, reason and detail version are constant zero. Search
 * lower-cases each stored stack's hover name plus registry id, matches query tokens against that
 * text, and writes hits into a bitset supplied by the caller.
 */
package git.chexson.chexsonsaeutils.menu.directprocessing;

import appeng.api.inventories.InternalInventory;

import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSearch;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSource;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Adapts the direct-processing binding panel to the shared pattern-matrix client/search protocol. */
public final class MachineBindingMatrixSourceImpl implements PatternMatrixSource {
    private final AEDirectProcessingMachineBlockEntity host;

    public MachineBindingMatrixSourceImpl(AEDirectProcessingMachineBlockEntity host) {
        this.host = host;
    }

    @Override
    public InternalInventory patternMatrixInventory() {
        return host.getMachineBindingInventory();
    }

    @Override
    public int patternMatrixTotalSlots() {
        return patternMatrixInventory().size(); // source slot indices are also their global matrix slots
    }

    @Override
    public ItemStack patternMatrixDisplayStack(int globalSlot) {
        return patternMatrixInventory().getStackInSlot(globalSlot);
    }

    @Override
    public int patternMatrixStatusCode(int globalSlot) {
        return 0; // no provider-like online/offline state here
    }

    @Override
    public int patternMatrixReasonCode(int globalSlot) {
        return 0;
    }

    @Override
    public long patternMatrixDetailVersion() {
        return 0L; // never changes
    }

    @Override
    public boolean patternMatrixMayPlace(ItemStack stack) {
        return host.isSupportedBindingMachine(stack);
    }

    @Override
    public int patternMatrixSearchMatches(String query, long[] outBits) {
        // Clears the whole caller array first, so bits from an earlier search never survive, even
        // when the query yields no tokens.
        Arrays.fill(outBits, 0L);
        List<String> tokens = PatternMatrixSearch.tokenize(query);
        if (tokens.isEmpty()) {
            return 0;
        }

        int matches = 0;
        // The slot count is re-read from the inventory on each pass, and empty slots are skipped
        // without setting a bit.
        for (int slot = 0; slot < patternMatrixTotalSlots(); slot++) {
            ItemStack stored = patternMatrixDisplayStack(slot);
            if (stored.isEmpty()) {
                continue;
            }

            String searchText = (stored.getHoverName().getString() + " "
                    + BuiltInRegistries.ITEM.getKey(stored.getItem())).toLowerCase(Locale.ROOT);
            // Every token must appear as a substring; e.g. tokens "furn" and "minecraft" both
            // occur in "furnace minecraft:furnace", so that slot matches.
            if (tokens.stream().allMatch(searchText::contains)) {
                // Slot n sets bit (n & 63) of word (n >>> 6); slot 70 sets bit 6 of outBits[1].
                // The array must hold at least (slots + 63) / 64 words, or this throws.
                outBits[slot >>> 6] |= (1L << (slot & 63));
                matches++;
            }
        }
        return matches;
    }
}
