/*
 * Connects the workshop machines to JEI: it registers three recipe categories, their catalyst
 * items and two transfer handlers, and keeps the shown workshop recipes in step with
 * WorkshopRecipeClientState. registerRecipes records the lists it gives JEI, onRuntimeAvailable
 * stores the runtime and diffs each kind against those lists, and recipesChanged repeats the diff
 * whenever the client's recipe state for a kind changes. Because recipes are only hidden, added
 * and unhidden, the registered lists must always match what JEI currently shows;
 * onRuntimeUnavailable drops the runtime and clears them.
 */
package com.solnonex.planetaryterraforming.compat.jei;

import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeClientState;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

@JeiPlugin
public final class PlanetaryTerraformingJeiPlugin implements IModPlugin {
    private static final ResourceLocation PLUGIN_UID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "jei_plugin");
    private static final ResourceLocation MATERIAL_SEPARATOR_ID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "material_separator");
    private static final ResourceLocation SYNTHETIC_PRESS_ID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "synthetic_materials_press");
    private static final ResourceLocation DEEP_CORE_EXTRACTOR_ID = ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "deep_core_extractor");

    /**
     * Null while JEI is loading or unloaded; recipesChanged does nothing until onRuntimeAvailable
     * sets it.
     */
    private static IJeiRuntime runtime;
    /**
     * The last list of separator recipes made visible in JEI; refresh uses it as the "previous"
     * side of its comparison.
     */
    private static List<WorkshopMachineRecipe> registeredSeparator = List.of();
    private static List<WorkshopMachineRecipe> registeredPress = List.of();
    private static List<WorkshopMachineRecipe> registeredDeepCore = List.of();

    /**
     * Each branch first diffs against the stored list, then records the current list so the next
     * change compares against what is now shown; an unhandled kind is ignored.
     */
    public static void recipesChanged(WorkshopMachineKind kind) {
        if (runtime == null) return;
        if (kind == WorkshopMachineKind.MATERIAL_SEPARATOR) {
            refresh(MaterialSeparatorRecipeCategory.RECIPE_TYPE, registeredSeparator, separatorRecipes());
            registeredSeparator = separatorRecipes();
        } else if (kind == WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS) {
            refresh(SyntheticMaterialsPressRecipeCategory.RECIPE_TYPE, registeredPress, pressRecipes());
            registeredPress = pressRecipes();
        } else if (kind == WorkshopMachineKind.DEEP_CORE_EXTRACTOR) {
            refresh(DeepCoreExtractorRecipeCategory.RECIPE_TYPE, registeredDeepCore, deepCoreRecipes());
            registeredDeepCore = deepCoreRecipes();
        }
    }

    /**
     * Keeps only recipes that name both an input and an output id, so each shown recipe has a full
     * registry name and both slots can be drawn.
     */
    private static List<WorkshopMachineRecipe> separatorRecipes() {
        return WorkshopRecipeClientState.forKind(WorkshopMachineKind.MATERIAL_SEPARATOR).stream()
                .filter(recipe -> recipe.inputId() != null && recipe.outputId() != null).toList();
    }

    private static List<WorkshopMachineRecipe> pressRecipes() {
        return WorkshopRecipeClientState.forKind(WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS).stream()
                .filter(recipe -> recipe.inputId() != null && recipe.outputId() != null).toList();
    }

    private static List<WorkshopMachineRecipe> deepCoreRecipes() {
        return WorkshopRecipeClientState.forKind(WorkshopMachineKind.DEEP_CORE_EXTRACTOR).stream()
                .filter(recipe -> recipe.inputId() != null && recipe.outputId() != null).toList();
    }

    /**
     * JEI offers no removal here, so recipes that disappeared are hidden rather than deleted, and
     * any recipe that stays is hidden and then made visible again.
     */
    private static void refresh(RecipeType<WorkshopMachineRecipe> type, List<WorkshopMachineRecipe> previous,
                                List<WorkshopMachineRecipe> next) {
        // Equal lists mean nothing changed, so JEI is not touched at all.
        if (previous.equals(next)) return;
        IRecipeManager manager = runtime.getRecipeManager();
        // Hides every previously shown recipe, including ones that are still in next; the unhide
        // step below brings those back.
        if (!previous.isEmpty()) manager.hideRecipes(type, previous);
        if (!next.isEmpty()) {
            // The lookup includes hidden recipes, so a recipe hidden earlier is unhidden instead
            // of being added a second time; matching relies on the recipe's equals.
            List<WorkshopMachineRecipe> known = manager.createRecipeLookup(type).includeHidden().get().toList();
            List<WorkshopMachineRecipe> added = next.stream().filter(recipe -> !known.contains(recipe)).toList();
            if (!added.isEmpty()) manager.addRecipes(type, added);
            // Runs after the add step, so every recipe in next ends up visible whether it was new
            // or only hidden.
            manager.unhideRecipes(type, next);
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // The runtime is set before the three refresh calls because recipesChanged returns early
        // while it is null; if the client state has not changed since registerRecipes, each
        // refresh finds equal lists and does nothing.
        runtime = jeiRuntime;
        recipesChanged(WorkshopMachineKind.MATERIAL_SEPARATOR);
        recipesChanged(WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS);
        recipesChanged(WorkshopMachineKind.DEEP_CORE_EXTRACTOR);
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
        registeredSeparator = List.of();
        registeredPress = List.of();
        registeredDeepCore = List.of();
    }

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new MaterialSeparatorRecipeCategory(guiHelper),
                new SyntheticMaterialsPressRecipeCategory(guiHelper),
                new DeepCoreExtractorRecipeCategory(guiHelper));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Clears the runtime during a JEI reload so no diff runs against a manager that is being
        // rebuilt; the lists recorded here become the baseline for the next onRuntimeAvailable.
        runtime = null;
        var separatorRecipes = separatorRecipes();
        var pressRecipes = pressRecipes();
        var deepCoreRecipes = deepCoreRecipes();
        registeredSeparator = separatorRecipes;
        registeredPress = pressRecipes;
        registeredDeepCore = deepCoreRecipes;
        registration.addRecipes(MaterialSeparatorRecipeCategory.RECIPE_TYPE, separatorRecipes);
        registration.addRecipes(SyntheticMaterialsPressRecipeCategory.RECIPE_TYPE, pressRecipes);
        registration.addRecipes(DeepCoreExtractorRecipeCategory.RECIPE_TYPE, deepCoreRecipes);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(
                new HabitatLogisticsRecipeTransferHandler(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);
        // Besides the crafting handler for the logistics menu, a universal handler is registered,
        // which JEI may offer for any recipe type.
        registration.addUniversalRecipeTransferHandler(new WorkshopInterfaceUniversalTransferHandler(registration.getTransferHelper()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Catalysts are looked up by the same ids as the category icons, so each machine item
        // lists its category's recipes in JEI.
        Item separator = BuiltInRegistries.ITEM.get(MATERIAL_SEPARATOR_ID);
        Item press = BuiltInRegistries.ITEM.get(SYNTHETIC_PRESS_ID);
        Item deepCore = BuiltInRegistries.ITEM.get(DEEP_CORE_EXTRACTOR_ID);
        registration.addRecipeCatalysts(MaterialSeparatorRecipeCategory.RECIPE_TYPE, separator);
        registration.addRecipeCatalysts(SyntheticMaterialsPressRecipeCategory.RECIPE_TYPE, press);
        registration.addRecipeCatalysts(DeepCoreExtractorRecipeCategory.RECIPE_TYPE, deepCore);
    }
}
