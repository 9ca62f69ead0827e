package git.chexson.chexsonsaeutils.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import git.chexson.chexsonsaeutils.menu.matrix.DecodedPatternEntryCache;
import git.chexson.chexsonsaeutils.menu.matrix.DirtySlotPatternRefreshScheduler;
import git.chexson.chexsonsaeutils.menu.matrix.PatternSlotStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The patterns a host offers the grid, decoded from its pattern slots. Only slots marked dirty are
 * decoded again, and a slot whose stack is unchanged reuses its cached decode. Each distinct
 * assembler pattern is offered once; a change of that set is owed to the grid as a provider update.
 */
final class LocalPatternProviderFacade {
    private final AbstractExtremeAssemblerHostBlockEntity host;
    private final PatternSlotStore patternStore;
    private final DirtySlotPatternRefreshScheduler refreshScheduler;
    private final DecodedPatternEntryCache decodedPatternEntryCache;
    /** Per slot, the assembler pattern decoded from it; null for empty slots and other items. */
    private final IPatternDetails[] slotPatterns;
    private Set<IPatternDetails> available = Set.of();
    private boolean providerVisibleSetUpdatePending;

    LocalPatternProviderFacade(AbstractExtremeAssemblerHostBlockEntity host, PatternSlotStore patternStore,
            DirtySlotPatternRefreshScheduler refreshScheduler, DecodedPatternEntryCache decodedPatternEntryCache) {
        this.host = host;
        this.patternStore = patternStore;
        this.refreshScheduler = refreshScheduler;
        this.decodedPatternEntryCache = decodedPatternEntryCache;
        this.slotPatterns = new IPatternDetails[patternStore.getTotalSlots()];
    }

    void markAllDirty() {
        this.refreshScheduler.markRangeDirty(0, this.patternStore.getTotalSlots());
    }

    /** Decodes the dirty slots. Without a level nothing can be decoded, so the slots stay dirty. */
    void refreshDirtyPatterns() {
        Level level = this.host.getLevel();
        if (level == null) {
            return;
        }
        int[] dirtySlots = this.refreshScheduler.drainDirty();
        if (dirtySlots.length == 0) {
            return;
        }
        this.host.recordDirtyRefreshScan(dirtySlots.length);
        boolean changed = false;
        for (int slot : dirtySlots) {
            IPatternDetails next = decode(slot, level);
            if (!Objects.equals(this.slotPatterns[slot], next)) {
                this.slotPatterns[slot] = next;
                changed = true;
            }
        }
        if (changed) {
            rebuildAvailable();
        }
    }

    @Nullable
    private IPatternDetails decode(int slot, Level level) {
        ItemStack stack = this.patternStore.getStackInSlot(slot);
        if (stack.isEmpty()) {
            return null;
        }
        IPatternDetails details;
        if (this.host.isLocalOptimizationEnabled() && this.decodedPatternEntryCache.matches(slot, stack)) {
            this.host.recordDecodeCacheHit();
            DecodedPatternEntryCache.Entry entry = this.decodedPatternEntryCache.get(slot);
            details = entry == null ? null : entry.patternDetails();
        } else {
            this.host.recordDecodeCall();
            details = PatternDetailsHelper.decodePattern(stack, level);
            this.decodedPatternEntryCache.put(slot, stack, details);
        }
        // Only patterns an assembler can craft are offered; other items sit in their slot unused.
        return details instanceof IMolecularAssemblerSupportedPattern ? details : null;
    }

    private void rebuildAvailable() {
        Set<IPatternDetails> next = new LinkedHashSet<>();
        for (IPatternDetails pattern : this.slotPatterns) {
            if (pattern != null) {
                next.add(pattern);
            }
        }
        if (!next.equals(this.available)) {
            this.available = next;
            this.providerVisibleSetUpdatePending = true;
            this.host.recordProviderUpdate();
        }
    }

    List<IPatternDetails> getAvailablePatterns() {
        return new ArrayList<>(this.available);
    }

    boolean contains(IPatternDetails pattern) {
        boolean held = this.available.contains(pattern);
        if (held) {
            this.host.recordLocalOptimizationHit();
        }
        return held;
    }

    /** Forgets every decoded slot; the grid is owed an update if patterns were offered. */
    void clear() {
        Arrays.fill(this.slotPatterns, null);
        if (!this.available.isEmpty()) {
            this.available = Set.of();
            this.providerVisibleSetUpdatePending = true;
        }
    }

    /** Whether the offered set changed since the last call; the flag is reset. */
    boolean consumeProviderVisibleSetUpdatePending() {
        boolean pending = this.providerVisibleSetUpdatePending;
        this.providerVisibleSetUpdatePending = false;
        return pending;
    }

    int activePatternCount() {
        int count = 0;
        for (IPatternDetails pattern : this.slotPatterns) {
            if (pattern != null) {
                count++;
            }
        }
        return count;
    }
}
