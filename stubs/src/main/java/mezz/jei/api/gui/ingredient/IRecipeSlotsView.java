// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: the slots of a recipe as JEI lays them out.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
