/*
 * Checks that the workshop machine recipes reach the client and that JEI shows them and transfers
 * them. One booted game and its JEI object are shared by every step. First, each machine kind's
 * client recipe list must equal the server's, and JEI's categories, recipes, catalysts, transfer
 * handlers and slot layout are compared against those lists. The reload helper then drops a data
 * file, reruns the reload listeners and posts a datapack sync. The last part deploys a habitat and
 * uses JEI's transfer on the workshop interface and on the logistics terminal. The order matters:
 * the final reload restores the recipe that the transfers use.
 */
package com.solnonex.planetaryterraforming.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.compat.jei.DeepCoreExtractorRecipeCategory;
import com.solnonex.planetaryterraforming.compat.jei.HabitatLogisticsRecipeTransferHandler;
import com.solnonex.planetaryterraforming.compat.jei.MaterialSeparatorRecipeCategory;
import com.solnonex.planetaryterraforming.compat.jei.SyntheticMaterialsPressRecipeCategory;
import com.solnonex.planetaryterraforming.compat.jei.WorkshopInterfaceUniversalTransferHandler;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipes;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineInterfaceMenu;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeClientState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import mezz.jei.api.JeiStandIn;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import org.junit.jupiter.api.Test;

/** J44: the workshop recipes reach the client at login and on reload; the JEI plugin's categories, catalysts and transfer handlers. */
class WorkshopJeiTest {
    /**
     * JEI key for the press category, used for recipe lookups, the slot layout, transfers and the
     * reload helper's result.
     */
    private static final RecipeType<WorkshopMachineRecipe> PRESS = SyntheticMaterialsPressRecipeCategory.RECIPE_TYPE;

    @Test
    void recipesSyncToTheClientAndJeiShowsAndTransfersThem() {
        StandInLauncher game = StandInLauncher.boot();
        JeiStandIn jei = game.jei();
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            // Compares the server's list with the client state for every kind, with the kind's
            // name as the failure message.
            assertEquals(WorkshopMachineRecipes.forKind(kind), WorkshopRecipeClientState.forKind(kind), kind.name());
        }
        List<WorkshopMachineRecipe> press = WorkshopMachineRecipes.forKind(WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS);
        // With at least two recipes, the list left after dropping the first one is not empty, so
        // an empty JEI result cannot pass the reload check.
        assertTrue(press.size() > 1);

        // The cast to Object lets record types with different type arguments sit in one list; the
        // order asserted is separator, press, extractor.
        assertEquals(List.of(MaterialSeparatorRecipeCategory.RECIPE_TYPE, PRESS, DeepCoreExtractorRecipeCategory.RECIPE_TYPE),
            jei.categories.stream().map(category -> (Object) category.getRecipeType()).toList());
        assertEquals(press, jei.getRecipes(PRESS));
        assertEquals(WorkshopMachineRecipes.forKind(WorkshopMachineKind.DEEP_CORE_EXTRACTOR), jei.getRecipes(DeepCoreExtractorRecipeCategory.RECIPE_TYPE));
        for (var category : jei.categories) {
            // The first catalyst of each category must be the item whose registry id equals the
            // category's uid.
            assertEquals(category.getRecipeType().uid(), BuiltInRegistries.ITEM.getKey(jei.catalysts.get(category.getRecipeType()).get(0).asItem()));
        }
        assertInstanceOf(HabitatLogisticsRecipeTransferHandler.class, jei.transferHandlers.get(RecipeTypes.CRAFTING).get(0));
        assertInstanceOf(WorkshopInterfaceUniversalTransferHandler.class, jei.universalTransferHandlers.get(0));
        WorkshopMachineRecipe recipe = press.get(0);
        // The recipe is laid out as the press category would draw it; shown() reads these slot
        // views here and again after the transfer.
        List<IRecipeSlotView> slots = jei.layout(PRESS, recipe).getSlotViews();
        // Compares by toString, so item and count must both match the recipe's input id and input
        // count.
        assertEquals(new ItemStack(BuiltInRegistries.ITEM.get(recipe.inputId()), recipe.inputCount()).toString(), shown(slots, RecipeIngredientRole.INPUT));
        assertEquals(new ItemStack(BuiltInRegistries.ITEM.get(recipe.outputId()), recipe.outputCount()).toString(), shown(slots, RecipeIngredientRole.OUTPUT));

        // A reload that drops a recipe reaches the client as a new sync, and JEI follows; the recipe can come back.
        assertEquals(press.subList(1, press.size()), reload(game, "synthetic_quartz.json"));
        // No file path ends in "/none", so every recipe comes back, including the one the transfer
        // below uses.
        assertEquals(press, reload(game, "none"));

        // JEI's transfer button: a press recipe becomes a pattern of the workshop interface; the logistics
        // grid refuses crafting recipes until its crafting upgrade is fitted.
        BlockPos controller = ClientTestHabitat.deploy(game);
        BlockPos workshop = controller.offset(10, 0, 0);
        // Teleports to the block centre beside the workshop and opens the machine interface, so
        // the player's container menu becomes the interface menu.
        game.run("tp " + workshop.getX() + ".5 " + workshop.getY() + " " + workshop.getZ() + ".5\nuse " + ClientTestHabitat.xyz(ClientTestHabitat.machineInterface(controller)) + "\nchat");
        WorkshopMachineInterfaceMenu menu = assertInstanceOf(WorkshopMachineInterfaceMenu.class, game.player().containerMenu);
        // A null result means the transfer reported no error.
        assertNull(jei.transfer(menu, PRESS, recipe, game.player(), false));
        // One tick passes before the chat is read for the saved-pattern message.
        String saved = game.run("tick 1\nchat");
        assertTrue(saved.contains("JEI item pattern saved"), saved);
        var machineInterface = (WorkshopMachineInterfaceBlockEntity) game.level().getBlockEntity(ClientTestHabitat.machineInterface(controller));
        // The interface's stored input and output must print the same as the JEI slots did.
        assertEquals(shown(slots, RecipeIngredientRole.INPUT), machineInterface.input().toString());
        assertEquals(shown(slots, RecipeIngredientRole.OUTPUT), machineInterface.output().toString());
        game.run("close\nuse " + ClientTestHabitat.xyz(ClientTestHabitat.terminal(controller)));
        @SuppressWarnings("unchecked")
        RecipeHolder<CraftingRecipe> crafting = (RecipeHolder<CraftingRecipe>) (RecipeHolder<?>) game.server().getRecipeManager()
            .getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING).get(0);
        var refused = jei.transfer(game.player().containerMenu, RecipeTypes.CRAFTING, crafting, game.player(), false);
        // The logistics terminal menu must answer with a transfer error that carries this text.
        assertEquals("Install the Logistics Crafting Upgrade first", ((JeiStandIn.TransferError) refused).message().getString());
        // The refusal comes back as an error result, not as an actionbar chat message.
        assertFalse(game.run("chat").contains("actionbar"));
    }

    /** As /reload does: the mod's reload listeners read its data without the named file, then the datapack sync is posted. */
    private static List<WorkshopMachineRecipe> reload(StandInLauncher game, String without) {
        // The anonymous subclass only narrows the listing filter. Any id whose path ends in "/"
        // plus the given name is left out, and every other file under the data folder is still
        // read.
        ResourceManager data = new ResourceManager(Path.of("src/main/resources/data")) {
            @Override
            public Map<ResourceLocation, Path> listResources(String directory, Predicate<ResourceLocation> filter) {
                return super.listResources(directory, filter.and(id -> !id.getPath().endsWith("/" + without)));
            }
        };
        // Every listener gathered by the event reads the filtered data, as a reload would.
        NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners().forEach(listener -> listener.reload(data));
        // The sync is posted for the one player; JEI's recipe list is read only after this step.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(List.of(game.player())));
        return game.jei().getRecipes(PRESS);
    }

    private static String shown(List<IRecipeSlotView> slots, RecipeIngredientRole role) {
        // Takes the first slot with the given role; orElseThrow fails the test if there is no such
        // slot or it shows no stack.
        return slots.stream().filter(slot -> slot.getRole() == role).findFirst().orElseThrow().getDisplayedItemStack().orElseThrow().toString();
    }
}
