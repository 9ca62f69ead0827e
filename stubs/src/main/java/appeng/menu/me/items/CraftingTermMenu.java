// Stand-in for AE2's appeng.menu.me.items.CraftingTermMenu: the crafting terminal's menu. It tells which ingredients
// of a recipe neither the player nor the grid (as the client's repo shows it) has, and fills the terminal's crafting
// grid from a recipe on the server: what the grid held goes back to the network, then each ingredient's slot gets one
// matching item from the network.
package appeng.menu.me.items;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ITerminalHost;
import appeng.api.storage.MEStorage;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.common.IClientRepo;
import appeng.menu.me.common.MEStorageMenu;
import appeng.parts.reporting.CraftingTerminalPart;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public class CraftingTermMenu extends MEStorageMenu {
    public static final MenuType<CraftingTermMenu> TYPE = MenuTypeBuilder
            .create((int id, Inventory inventory, ITerminalHost host) -> new CraftingTermMenu(id, inventory, host), ITerminalHost.class)
            .buildUnregistered(ResourceLocation.parse("ae2:craftingterm"));

    public record MissingIngredientSlots(Set<Integer> missingSlots, Set<Integer> craftableSlots) {
    }

    public CraftingTermMenu(int id, Inventory playerInventory, ITerminalHost host) {
        this(TYPE, id, playerInventory, host, true);
    }

    public CraftingTermMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host, boolean bindInventory) {
        super(menuType, id, playerInventory, host, bindInventory);
        registerClientAction("fillCraftingGrid", String.class, recipeId -> fillCraftingGridFromRecipe(ResourceLocation.parse(recipeId)));
    }

    public MissingIngredientSlots findMissingIngredients(Map<Integer, Ingredient> ingredients) {
        Set<Integer> missing = new LinkedHashSet<>();
        Set<Integer> craftable = new LinkedHashSet<>();
        IClientRepo repo = getClientRepo();
        for (var slot : ingredients.entrySet()) {
            Ingredient ingredient = slot.getValue();
            // In this stub each slot counts as covered when any player stack or any grid entry
            // with a stored amount matches it, and no count is kept across slots, so one matching
            // item covers every slot that needs it. AE2 instead reserves the amounts already
            // matched to earlier slots, from both the player inventory and the grid, before it
            // checks the next slot.
            if (ingredient.isEmpty() || getPlayer().getInventory().items.stream().anyMatch(ingredient)) continue;
            Collection<GridInventoryEntry> entries = repo == null ? List.of() : repo.getByIngredient(ingredient);
            if (entries.stream().anyMatch(entry -> entry.getStoredAmount() > 0)) continue;
            missing.add(slot.getKey());
            if (entries.stream().anyMatch(GridInventoryEntry::isCraftable)) craftable.add(slot.getKey());
        }
        return new MissingIngredientSlots(missing, craftable);
    }

    /** The crafting grid of the terminal, on the server. */
    public InternalInventory getCraftingMatrix() {
        return ((CraftingTerminalPart) getHost()).getCraftingGrid();
    }

    public void fillCraftingGridFromRecipe(ResourceLocation recipeId) {
        if (isClientSide()) {
            sendClientAction("fillCraftingGrid", recipeId.toString());
            return;
        }
        IGridNode node = getGridNode();
        RecipeHolder<?> recipe = getPlayer().level().getServer().getRecipeManager().getRecipes().stream()
                .filter(holder -> holder.id().equals(recipeId)).findFirst().orElse(null);
        if (node == null || node.getGrid() == null || recipe == null) return;
        MEStorage storage = node.getGrid().getStorageService().getInventory();
        InternalInventory grid = getCraftingMatrix();
        for (int slot = 0; slot < grid.size(); slot++) {
            ItemStack held = grid.getStackInSlot(slot);
            if (held.isEmpty()) continue;
            long stored = storage.insert(AEItemKey.of(held), held.getCount(), Actionable.MODULATE, getActionSource());
            held = held.copy();
            held.shrink((int) stored);
            grid.setItemDirect(slot, held);
        }
        NonNullList<Ingredient> ingredients = recipe.value().getIngredients();
        for (int slot = 0; slot < ingredients.size() && slot < grid.size(); slot++) {
            Ingredient ingredient = ingredients.get(slot);
            if (ingredient.isEmpty() || !grid.getStackInSlot(slot).isEmpty()) continue;
            for (AEKey key : node.getGrid().getStorageService().getCachedInventory().keySet()) {
                if (key instanceof AEItemKey item && ingredient.test(item.toStack())
                        && storage.extract(key, 1, Actionable.MODULATE, getActionSource()) == 1) {
                    grid.setItemDirect(slot, item.toStack());
                    break;
                }
            }
        }
    }
}
