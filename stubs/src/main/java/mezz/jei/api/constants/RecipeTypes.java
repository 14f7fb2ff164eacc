// Stand-in for JEI's RecipeTypes: the real one cannot be had here.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = RecipeType.create("minecraft", "crafting", holderClass());

    @SuppressWarnings("unchecked")
    private static <T> Class<T> holderClass() {
        return (Class<T>) (Class<?>) RecipeHolder.class;
    }

    private RecipeTypes() {
    }
}
