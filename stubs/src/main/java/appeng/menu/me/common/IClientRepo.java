// Stand-in for AE2's appeng.menu.me.common.IClientRepo: the client's list of a terminal's entries.
package appeng.menu.me.common;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.crafting.Ingredient;

public interface IClientRepo {
    void handleUpdate(boolean fullUpdate, List<GridInventoryEntry> entries);

    Set<GridInventoryEntry> getAllEntries();

    Collection<GridInventoryEntry> getByIngredient(Ingredient ingredient);
}
