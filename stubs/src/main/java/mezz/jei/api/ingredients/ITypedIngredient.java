// Stand-in for JEI's ITypedIngredient: the real one cannot be had here.
package mezz.jei.api.ingredients;

import java.util.Optional;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    /** The ingredient if it is of the given type, else empty. */
    @SuppressWarnings("unchecked")
    default <V> Optional<V> getIngredient(IIngredientType<V> type) {
        return getType() == type ? Optional.of((V) getIngredient()) : Optional.empty();
    }
}
