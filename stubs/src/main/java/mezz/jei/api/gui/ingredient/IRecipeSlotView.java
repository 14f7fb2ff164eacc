// Stand-in for JEI's IRecipeSlotView: the real one cannot be had here.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Stream<ITypedIngredient<?>> getAllIngredients();

    Optional<ItemStack> getDisplayedItemStack();

    Stream<ItemStack> getItemStacks();

    boolean isEmpty();
}
