// Stand-in for AE2's appeng.client.gui.me.common.Repo: a terminal's entries on the client and the view of them the
// grid shows: filtered by search text, partition list, display mode and key types, sorted as its sort source says and
// scrolled by its scroll source. AE2 puts pinned keys first in a row of their own; no key is pinned here (see
// PinnedKeys), so there is no such row.
package appeng.client.gui.me.common;

import appeng.api.config.SortDir;
import appeng.api.config.ViewItems;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.client.gui.widgets.IScrollSource;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.common.IClientRepo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

public class Repo implements IClientRepo {
    private final IScrollSource src;
    private final ISortSource sortSrc;
    private final Map<Long, GridInventoryEntry> entries = new LinkedHashMap<>();
    private final List<GridInventoryEntry> view = new ArrayList<>();
    private int rowSize = 9;
    private String searchString = "";
    private @Nullable Set<AEKey> partitionList;

    public Repo(IScrollSource src, ISortSource sortSrc) {
        this.src = src;
        this.sortSrc = sortSrc;
    }

    @Override
    public void handleUpdate(boolean fullUpdate, List<GridInventoryEntry> updates) {
        if (fullUpdate) entries.clear();
        for (GridInventoryEntry entry : updates) {
            GridInventoryEntry prior = entries.get(entry.getSerial());
            if (!entry.isMeaningful()) entries.remove(entry.getSerial());
            else if (entry.getWhat() != null) entries.put(entry.getSerial(), entry);
            else if (prior != null) entries.put(entry.getSerial(), new GridInventoryEntry(entry.getSerial(), prior.getWhat(),
                    entry.getStoredAmount(), entry.getRequestableAmount(), entry.isCraftable()));
        }
        updateView();
    }

    public void updateView() {
        view.clear();
        // Only a display name that contains the whole search text passes here. AE2 also reads
        // prefixes in the search text, such as "@" to match a mod and "#" to match tooltips.
        String search = searchString.toLowerCase(Locale.ROOT);
        for (GridInventoryEntry entry : entries.values()) {
            AEKey key = entry.getWhat();
            ViewItems display = sortSrc.getSortDisplay();
            if (partitionList != null && !partitionList.contains(key)
                    || !key.getDisplayName().getString().toLowerCase(Locale.ROOT).contains(search)
                    || display == ViewItems.STORED && entry.getStoredAmount() <= 0
                    || display == ViewItems.CRAFTABLE && !entry.isCraftable()
                    || !sortSrc.getSortKeyTypes().contains(key.getType())) continue;
            view.add(entry);
        }
        Comparator<GridInventoryEntry> byName = Comparator.comparing(e -> e.getWhat().getDisplayName().getString());
        Comparator<GridInventoryEntry> order = switch (sortSrc.getSortBy()) {
            case NAME -> byName;
            case AMOUNT -> Comparator.comparingLong(GridInventoryEntry::getStoredAmount);
            case MOD -> Comparator.<GridInventoryEntry, String>comparing(e -> e.getWhat().getModId()).thenComparing(byName);
        };
        view.sort(sortSrc.getSortDir() == SortDir.DESCENDING ? order.reversed() : order);
    }

    /** The entry at a place of the grid: the view from the scrolled row on. */
    public @Nullable GridInventoryEntry get(int idx) {
        idx += src.getCurrentScroll() * rowSize;
        return idx >= 0 && idx < view.size() ? view.get(idx) : null;
    }

    public int size() {
        return view.size();
    }

    public boolean hasPinnedRow() {
        return false;
    }

    public List<GridInventoryEntry> getPinnedEntries() {
        return List.of();
    }

    @Override
    public Set<GridInventoryEntry> getAllEntries() {
        return Set.copyOf(entries.values());
    }

    @Override
    public Collection<GridInventoryEntry> getByIngredient(Ingredient ingredient) {
        return entries.values().stream().filter(e -> e.getWhat() instanceof AEItemKey item && ingredient.test(item.toStack())).toList();
    }

    public int getRowSize() {
        return rowSize;
    }

    public void setRowSize(int rowSize) {
        this.rowSize = rowSize;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setPartitionList(@Nullable Set<AEKey> partitionList) {
        this.partitionList = partitionList;
    }
}
