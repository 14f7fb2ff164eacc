// Stand-in for JEI itself: the real mod cannot be had here. One object plays every registration,
// the helpers and the runtime, and keeps what a plugin registers, so the launcher can load a
// @JeiPlugin, lay out and draw its recipes, and transfer a recipe into an open menu.
package mezz.jei.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class JeiStandIn implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IRecipeTransferRegistration, IJeiHelpers, IGuiHelper, IRecipeTransferHandlerHelper, IJeiRuntime, IRecipeManager {
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Set<Object> hidden = new HashSet<>();
    public final Map<RecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<IRecipeTransferHandler<?, ?>>> transferHandlers = new LinkedHashMap<>();
    public final List<IUniversalRecipeTransferHandler<?>> universalTransferHandlers = new ArrayList<>();

    /** Runs the plugin through JEI's registration phases, then hands it this runtime. */
    public void load(IModPlugin plugin) {
        // Only these five phases run in this stub, while JEI also runs phases such as ingredient
        // and GUI-handler registration.
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerRecipeTransferHandlers(this);
        plugin.onRuntimeAvailable(this);
    }

    /** The recipes of a type that are not hidden. */
    public <T> List<T> getRecipes(RecipeType<T> type) {
        return createRecipeLookup(type).get().toList();
    }

    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getCategory(RecipeType<T> type) {
        return (IRecipeCategory<T>) categories.stream().filter(c -> c.getRecipeType().equals(type)).findFirst().orElse(null);
    }

    /** The recipe's slots as its category lays them out (no slots without a category). */
    public <T> Layout layout(RecipeType<T> type, T recipe) {
        Layout layout = new Layout();
        IRecipeCategory<T> category = getCategory(type);
        if (category != null) category.setRecipe(layout, recipe, layout);
        return layout;
    }

    /** JEI's transfer button: the check pass, then the transfer when the check finds no error. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IRecipeTransferError transfer(AbstractContainerMenu menu, RecipeType<T> type, T recipe, Player player, boolean maxTransfer) {
        Layout slots = layout(type, recipe);
        for (IRecipeTransferHandler handler : transferHandlers.getOrDefault(type, List.of())) {
            if (!handler.getContainerClass().isInstance(menu)) continue;
            IRecipeTransferError error = handler.transferRecipe(menu, recipe, slots, player, maxTransfer, false);
            return error != null ? error : handler.transferRecipe(menu, recipe, slots, player, maxTransfer, true);
        }
        for (IUniversalRecipeTransferHandler handler : universalTransferHandlers) {
            if (!handler.getContainerClass().isInstance(menu)) continue;
            IRecipeTransferError error = handler.transferRecipe(menu, recipe, slots, player, maxTransfer, false);
            return error != null ? error : handler.transferRecipe(menu, recipe, slots, player, maxTransfer, true);
        }
        return new TransferError(Component.literal("No recipe transfer handler for this menu"));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return this;
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        // As JEI does, a recipe that is hidden is not added again (unhiding shows it).
        List<Object> list = recipes.computeIfAbsent(type, t -> new ArrayList<>());
        added.stream().filter(recipe -> !hidden.contains(recipe)).forEach(list::add);
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> type, List<T> recipes) {
        // The type is ignored here: one set serves every type, so a recipe hidden under one type
        // is hidden under all, whereas JEI keeps hidden recipes per type.
        hidden.addAll(recipes);
    }

    @Override
    public <T> void unhideRecipes(RecipeType<T> type, List<T> recipes) {
        // The type is ignored here as well, so unhiding a recipe unhides it under every type.
        recipes.forEach(hidden::remove);
    }

    /** The recipes of a type, hidden ones too once includeHidden is called. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> type) {
        return new IRecipeLookup<>() {
            private boolean includeHidden;

            @Override
            public IRecipeLookup<T> includeHidden() {
                includeHidden = true;
                return this;
            }

            @Override
            public Stream<T> get() {
                return (Stream<T>) recipes.getOrDefault(type, List.of()).stream().filter(r -> includeHidden || !hidden.contains(r));
            }
        };
    }

    @Override
    public void addRecipeCatalysts(RecipeType<?> type, ItemLike... added) {
        catalysts.computeIfAbsent(type, t -> new ArrayList<>()).addAll(List.of(added));
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, RecipeType<R> type) {
        transferHandlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
        universalTransferHandlers.add(handler);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new Drawable(16, 16, stack);
    }

    @Override
    public IDrawable getRecipeArrow() {
        // Draws nothing in this stub, whereas JEI's arrow draws its texture.
        return new Drawable(24, 17, null);
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new TransferError(message);
    }

    public record TransferError(Component message) implements IRecipeTransferError {
    }

    public record Drawable(int width, int height, ItemStack stack) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            if (stack != null) graphics.renderItem(stack, x, y);
        }
    }

    /** The recipe layout being built, and the slots view it becomes. */
    public static final class Layout implements IRecipeLayoutBuilder, IRecipeSlotsView, IFocusGroup {
        private final List<IRecipeSlotView> slots = new ArrayList<>();

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y, new ArrayList<>());
            slots.add(slot);
            return slot;
        }

        @Override
        public List<IRecipeSlotView> getSlotViews() {
            return slots;
        }
    }

    public record Slot(RecipeIngredientRole role, int x, int y, List<ItemStack> stacks) implements IRecipeSlotBuilder, IRecipeSlotView {
        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            return stacks.stream().map(s -> new Typed<>(VanillaTypes.ITEM_STACK, s));
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            // Always the first stack in this stub, whereas a JEI slot cycles through its stacks
            // over time.
            return stacks.stream().findFirst();
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return stacks.stream();
        }

        @Override
        public boolean isEmpty() {
            return stacks.isEmpty();
        }
    }

    public record Typed<T>(IIngredientType<T> type, T value) implements ITypedIngredient<T> {
        @Override
        public IIngredientType<T> getType() {
            return type;
        }

        @Override
        public T getIngredient() {
            return value;
        }
    }
}
