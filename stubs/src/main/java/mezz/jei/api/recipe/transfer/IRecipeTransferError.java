// Stand-in for JEI's IRecipeTransferError: the real one cannot be had here.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
