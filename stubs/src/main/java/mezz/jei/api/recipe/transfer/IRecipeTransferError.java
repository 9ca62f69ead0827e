// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferError: why a recipe cannot be moved into a menu (JEI
// shows it; nothing here reads it).
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
