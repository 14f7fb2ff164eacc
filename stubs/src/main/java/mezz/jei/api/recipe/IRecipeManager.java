// Stand-in for JEI's IRecipeManager: the real one cannot be had here.
package mezz.jei.api.recipe;

import java.util.List;

public interface IRecipeManager {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);

    <T> void hideRecipes(RecipeType<T> type, List<T> recipes);

    <T> void unhideRecipes(RecipeType<T> type, List<T> recipes);

    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> type);
}
