/*
 * Remembers what was last sent for each pattern matrix slot and emits entries only for slots whose
 * stack, status, reason or the source's detail version changed. broadcastChanges collects at most
 * ENTRIES_PER_TICK changes per call and hands them to the Sender in chunks of ENTRIES_PER_PACKET.
 * A rotating scanCursor makes each call resume where the previous one stopped, so a large matrix
 * is covered across several calls. reset forgets everything, so the following scans resend every
 * non-empty slot.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class PatternMatrixServerSync {
    public static final int ENTRIES_PER_PACKET = 128;
    public static final int ENTRIES_PER_TICK = 512;

    private final Map<Integer, ObservedSlot> observedSlots = new HashMap<>();
    /**
     * The next slot to examine; it wraps modulo the current slot count and persists between calls.
     */
    private int scanCursor;

    public void broadcastChanges(PatternMatrixSource source, Sender sender) {
        List<PatternMatrixEntry> changes = collectChanges(source, ENTRIES_PER_TICK);
        // For example, 300 changes go out as packets of 128, 128 and 44 entries; each packet is
        // copied so it does not depend on the working list.
        for (int from = 0; from < changes.size(); from += ENTRIES_PER_PACKET) {
            int to = Math.min(changes.size(), from + ENTRIES_PER_PACKET);
            sender.send(List.copyOf(changes.subList(from, to)));
        }
    }

    public List<PatternMatrixEntry> collectChanges(PatternMatrixSource source, int maxEntries) {
        List<PatternMatrixEntry> changes = new ArrayList<>();
        int totalSlots = source.patternMatrixTotalSlots();
        if (totalSlots <= 0 || maxEntries <= 0) {
            return changes;
        }

        long detailVersion = source.patternMatrixDetailVersion();
        // Stops after one full pass, or once maxEntries changes are gathered; unchanged slots
        // still count toward the pass.
        for (int scanned = 0; scanned < totalSlots && changes.size() < maxEntries; scanned++) {
            int slot = scanCursor;
            scanCursor = (scanCursor + 1) % totalSlots;
            compareSlot(source, slot, detailVersion, changes);
        }
        return changes;
    }

    public void reset() {
        observedSlots.clear();
        scanCursor = 0;
    }

    public int observedSlotCount() {
        return observedSlots.size();
    }

    private void compareSlot(PatternMatrixSource source, int slot, long detailVersion, List<PatternMatrixEntry> out) {
        ItemStack stored = source.patternMatrixInventory().getStackInSlot(slot);
        ObservedSlot previous = observedSlots.get(slot);
        // A slot that became empty produces one clearing entry with zero codes and is then
        // forgotten, so later scans of it send nothing.
        if (stored.isEmpty()) {
            if (previous != null) {
                observedSlots.remove(slot);
                out.add(new PatternMatrixEntry(slot, ItemStack.EMPTY, 0, 0));
            }
            return;
        }

        int statusCode = source.patternMatrixStatusCode(slot);
        int reasonCode = source.patternMatrixReasonCode(slot);
        // Count differences are ignored, since only the item and components of the stacks are
        // compared.
        if (previous != null
                && previous.detailVersion == detailVersion
                && previous.statusCode == statusCode
                && previous.reasonCode == reasonCode
                && ItemStack.isSameItemSameComponents(previous.observedStack, stored)) {
            return;
        }

        out.add(new PatternMatrixEntry(slot, source.patternMatrixDisplayStack(slot), statusCode, reasonCode,
                source.patternMatrixSearchTerms(slot)));
        // A copy is stored so that later edits to the live stack cannot alter the baseline used
        // for comparison.
        observedSlots.put(slot, new ObservedSlot(stored.copy(), detailVersion, statusCode, reasonCode));
    }

    public interface Sender {
        void send(List<PatternMatrixEntry> entries);
    }

    private record ObservedSlot(ItemStack observedStack, long detailVersion, int statusCode, int reasonCode) {
    }
}
