/*
 * Checks that the JEI transfer handler and the EMI recipe handler registered for the BigInt
 * crafting terminal both fill its crafting grid from network storage. A world with a shapeless
 * two-plank stick recipe is started, a drive holding ten planks is placed, and the terminal is
 * placed and opened so that the client player's menu is the terminal menu. JEI first returns an
 * error for a recipe whose only ingredient is absent, then moves two planks into the grid. The
 * grid is then cleared and EMI moves the recipe again, so each transfer's draw on the cell shows
 * in its count.
 */
package git.chexson.chexsonsaeutils.client.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.integration.modules.emi.EmiUseCraftingRecipeHandler;
import appeng.parts.reporting.CraftingTerminalPart;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.registry.EmiPlugins;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.client.integration.jei.BigIntTerminalRecipeTransfer;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;

import java.math.BigInteger;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.library.plugins.JeiPlugins;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Crafting recipes move from JEI and EMI into the BigInt crafting terminal's grid. */
class RecipeTransferTest {
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);

    /**
     * Builds a holder for a shapeless recipe yielding four sticks, with one ingredient per
     * argument; the method itself adds nothing to any recipe manager.
     */
    private static RecipeHolder<CraftingRecipe> recipe(String id, ItemLike... ingredients) {
        NonNullList<Ingredient> list = NonNullList.create();
        for (ItemLike ingredient : ingredients) list.add(Ingredient.of(ingredient));
        return new RecipeHolder<>(ResourceLocation.parse(id), new ShapelessRecipe(new ItemStack(Items.STICK, 4), list));
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void jeiAndEmiMoveACraftingRecipeIntoTheTerminalsGrid() {
        // The world also receives this recipe as a data-pack file, under the same id as the holder
        // built below.
        TestGame.withServer(TestGame.worldWithRecipes("minecraft:stick", """
                {"type": "minecraft:crafting_shapeless", "ingredients": [{"item": "minecraft:oak_planks"}, {"item": "minecraft:oak_planks"}],
                 "result": {"id": "minecraft:stick", "count": 4}}"""), server -> {
            var sticks = recipe("minecraft:stick", Items.OAK_PLANKS, Items.OAK_PLANKS);
            // The drive starts with exactly ten planks, so the later counts of 8 and then 6 are
            // what remain after each two-plank transfer.
            var cell = (InfinityCellInventory) TestWorld.drive(server, BlockPos.ZERO, PLANKS, BigInteger.TEN).getOriginalCellInventory(0);
            var part = (CraftingTerminalPart) TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO);
            // One tick lets the opened menu reach the client player before it is read back as the
            // container menu.
            server.tick();
            var menu = (BigIntCraftingTerminalMenu) server.client().player.containerMenu;
            var player = server.client().player;

            var jei = assertInstanceOf(BigIntTerminalRecipeTransfer.class, JeiPlugins.getTransferHandler(menu, RecipeTypes.CRAFTING));
            // An empty slots view, so the handler has only the recipe itself to work from.
            IRecipeSlotsView slots = new IRecipeSlotsView() {};
            // With the transfer not performed, a non-null result is an error; no diamonds are
            // stored, so one is expected.
            assertNotNull(jei.transferRecipe(menu, recipe("minecraft:diamond_stick", Items.DIAMOND), slots, player, false, false),
                    "none of its ingredients is there");
            // A null result here means the transfer was accepted; the grid is checked only after
            // the following tick.
            assertNull(jei.transferRecipe(menu, sticks, slots, player, false, true));
            server.tick();
            assertTrue(part.getCraftingGrid().getStackInSlot(0).is(Items.OAK_PLANKS));
            assertTrue(part.getCraftingGrid().getStackInSlot(1).is(Items.OAK_PLANKS));
            // Ten planks minus the two moved into slots 0 and 1 leaves eight.
            assertEquals(BigInteger.valueOf(8), cell.exactAmount(PLANKS));

            // Clearing the grid directly, without returning the planks to storage, keeps the cell
            // at eight, so the EMI transfer must draw two more.
            part.getCraftingGrid().setItemDirect(0, ItemStack.EMPTY);
            part.getCraftingGrid().setItemDirect(1, ItemStack.EMPTY);
            // The first EMI handler registered for the terminal's menu type must be AE2's
            // crafting-recipe handler.
            var emi = assertInstanceOf(EmiUseCraftingRecipeHandler.class, EmiPlugins.recipeHandlers(BigIntCraftingTerminalMenu.TYPE).getFirst());
            // A minimal EMI recipe that supplies only the id and the backing holder of the stick
            // recipe.
            assertTrue(emi.craft(new EmiRecipe() {
                @Override
                public ResourceLocation getId() {
                    return sticks.id();
                }

                @Override
                public RecipeHolder<?> getBackingRecipe() {
                    return sticks;
                }
            }, new EmiCraftContext<>(menu)));
            server.tick();
            // A plank in slot 1 together with the cell dropping from 8 to 6 shows that the grid
            // was refilled from storage.
            assertTrue(part.getCraftingGrid().getStackInSlot(1).is(Items.OAK_PLANKS));
            assertEquals(BigInteger.valueOf(6), cell.exactAmount(PLANKS));
        });
    }
}
