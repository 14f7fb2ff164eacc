// Stand-in for JEI's IRecipeCatalystRegistration: the real one cannot be had here.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalysts(RecipeType<?> type, ItemLike... catalysts);
}
