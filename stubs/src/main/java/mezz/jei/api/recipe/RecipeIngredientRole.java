// Stand-in for JEI's RecipeIngredientRole: the real one cannot be had here.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
