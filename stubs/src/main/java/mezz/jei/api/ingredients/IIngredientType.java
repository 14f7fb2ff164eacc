// Stand-in for JEI's IIngredientType: the real one cannot be had here.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
