/*
 * Plans and carries out crafting-table recipes for a habitat controller against its shared
 * logistics storage, crafting missing ingredients recursively and handing off items that only
 * workshop machines can make. A snapshot turns live storage into a Ledger of usable stock and
 * water. The Planner tries recipes on copies of that Ledger, so failed branches leave it
 * untouched. commit then extracts items, draws fluids and inserts outputs, refunding on a
 * shortfall. The preview methods run the same planning without touching storage, DependencyPreview
 * estimates whole dependency trees arithmetically, and the machine-request methods craft a
 * machine's inputs before queueing its job.
 */
package com.solnonex.planetaryterraforming.habitat;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class HabitatAutocrafting {
    /**
     * Recursion bound shared by the Planner, DependencyPreview and the machine requests. In the
     * Planner both craft and ensure add one, so each nested recipe costs two levels. Crafts run at
     * depths 0, 2, 4, 6, 8 and 10, which allows at most six nested recipes under a batch.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Cap on simulated crafts, counted in Ledger.steps by the Planner and in its own steps field
     * by DependencyPreview. preview resets the Ledger count before each batch, so there the cap
     * applies per batch.
     */
    private static final int MAX_STEPS = 192;

    private HabitatAutocrafting() {
    }

    /**
     * Progress report for one batch. On failure, blockedItem is where the plan stopped: a machine
     * wait if there is one, otherwise the deepest trail entry. afterBlocked then lists the items
     * still to make above it, ending with the root. On success, blockedItem is the root,
     * afterBlocked is empty and committedSteps holds the total of each item crafted.
     */
    public record PlanProgress(ItemStack blockedItem, List<ItemStack> afterBlocked, List<ItemStack> committedSteps) {
    }

    /**
     * One item-and-components kind in a Ledger. The sample is held at count 1 and count is what is
     * still left in the simulation. used is how many were taken out; only base stock advances it,
     * and commit later extracts exactly that many from real storage.
     */
    private static final class Stock {
        final ItemStack sample;
        int count;
        int used;

        Stock(ItemStack sample, int count) {
            this.sample = sample.copyWithCount(1);
            this.count = count;
        }

        Stock copy() {
            Stock copy = new Stock(sample, count);
            copy.used = used;
            return copy;
        }
    }

    /**
     * Simulated inventory for one plan. base holds usable stored items from the snapshot, made
     * holds items created during the simulation, and produced totals every crafted result without
     * ever being reduced. water is the remaining water budget in mB and spent is the water used;
     * other fluids are tracked as amounts consumed against live availability. Branches work on
     * deep copies and overwrite the parent only on success, which is how failed attempts are
     * rolled back.
     */
    private static final class Ledger {
        final List<Stock> base = new ArrayList<>();
        final List<Stock> made = new ArrayList<>();
        final List<Stock> produced = new ArrayList<>();
        final ServerLevel level;
        final HabitatControllerBlockEntity owner;
        int water;
        int spent;
        int steps;
        boolean useReserved;
        final List<FluidStack> spentOtherFluids = new ArrayList<>();

        Ledger(ServerLevel level, HabitatControllerBlockEntity owner) {
            this.level = level;
            this.owner = owner;
        }

        /**
         * Deep copy: stocks and fluid stacks are copied so a trial branch can change counts
         * without touching the ledger it came from.
         */
        Ledger copy() {
            Ledger copy = new Ledger(level, owner);
            copy.water = water;
            copy.spent = spent;
            copy.steps = steps;
            copy.useReserved = useReserved;
            spentOtherFluids.forEach(fluid -> copy.spentOtherFluids.add(fluid.copy()));
            base.forEach(stock -> copy.base.add(stock.copy()));
            made.forEach(stock -> copy.made.add(stock.copy()));
            produced.forEach(stock -> copy.produced.add(stock.copy()));
            return copy;
        }

        /**
         * Replaces this ledger's contents with copies from other but keeps the same object, so
         * callers holding this reference see the accepted branch; level and owner stay as they
         * are.
         */
        void overwrite(Ledger other) {
            base.clear();
            made.clear();
            produced.clear();
            other.base.forEach(stock -> base.add(stock.copy()));
            other.made.forEach(stock -> made.add(stock.copy()));
            other.produced.forEach(stock -> produced.add(stock.copy()));
            useReserved = other.useReserved;
            water = other.water;
            spent = other.spent;
            steps = other.steps;
            spentOtherFluids.clear();
            other.spentOtherFluids.forEach(fluid -> spentOtherFluids.add(fluid.copy()));
        }

        /**
         * Sums real and simulated items with equal item and components, made stock first, then
         * base.
         */
        private int physicalCount(ItemStack example) {
            int count = 0;
            for (Stock stock : made) {
                if (ItemStack.isSameItemSameComponents(stock.sample, example)) {
                    count += stock.count;
                }
            }
            for (Stock stock : base) {
                if (ItemStack.isSameItemSameComponents(stock.sample, example)) {
                    count += stock.count;
                }
            }
            return count;
        }

        /**
         * Counts items that stand for stored fluid. HabitatStoredFluids.ingredient gives the fluid
         * and how many mB one such item is worth. Water comes from the ledger's own budget; other
         * fluids are read live and reduced by what this plan has already spent. The result rounds
         * down: 900 mB left at 250 mB per item counts as 3 items, and a negative remainder counts
         * as zero.
         */
        private int virtualFluidCount(ItemStack example) {
            FluidStack fluid = HabitatStoredFluids.ingredient(example);
            if (fluid.isEmpty()) {
                return 0;
            }
            int available = fluid.is(Fluids.WATER)
                    ? water
                    : HabitatStoredFluids.available(level, owner, fluid, useReserved);
            if (!fluid.is(Fluids.WATER)) {
                for (FluidStack spentFluid : spentOtherFluids) {
                    if (FluidStack.isSameFluidSameComponents(spentFluid, fluid)) {
                        available -= spentFluid.getAmount();
                    }
                }
            }
            return Math.max(0, available) / fluid.getAmount();
        }

        /**
         * The total a plan may draw on for an item: physical stock plus fluid-backed items.
         */
        int count(ItemStack example) {
            return physicalCount(example) + virtualFluidCount(example);
        }

        /**
         * Adds a crafted result to the running totals. Unlike made, these counts are never taken
         * from, so an intermediate that is consumed later is still reported.
         */
        void recordProduction(ItemStack stack) {
            for (Stock stock : produced) {
                if (ItemStack.isSameItemSameComponents(stock.sample, stack)) {
                    stock.count += stack.getCount();
                    return;
                }
            }
            produced.add(new Stock(stack, stack.getCount()));
        }

        /**
         * Stores a simulated output, merging it into an existing stock with the same item and
         * components; empty stacks are ignored.
         */
        void add(ItemStack stack) {
            if (stack.isEmpty()) {
                return;
            }
            for (Stock existing : made) {
                if (ItemStack.isSameItemSameComponents(existing.sample, stack)) {
                    existing.count += stack.getCount();
                    return;
                }
            }
            made.add(new Stock(stack, stack.getCount()));
        }

        /**
         * virtualFluidItems tells craft that a slot was filled from stored fluid, so that slot's
         * container remainder is not added back.
         */
        record TakeResult(boolean success, int virtualFluidItems) {
        }

        /**
         * Removes amount of an item from the simulation and fails without changes if count is
         * short. Fluid backing is spent first, then made stock, then base stock, and only base
         * takes raise used. Example: asking for 3 when fluid covers 2 and made holds 1 spends the
         * fluid and the made item. Base is left untouched, so nothing is extracted from storage
         * for it.
         */
        TakeResult takeDetailed(ItemStack example, int amount) {
            // A zero or negative amount succeeds without touching anything.
            if (amount <= 0) {
                return new TakeResult(true, 0);
            }
            if (count(example) < amount) {
                return new TakeResult(false, 0);
            }
            FluidStack fluid = HabitatStoredFluids.ingredient(example);
            int virtualItems = 0;
            if (!fluid.isEmpty()) {
                virtualItems = Math.min(amount, virtualFluidCount(example));
                if (virtualItems > 0) {
                    // mb is the fluid these items are worth. Water lowers the budget and adds to
                    // spent; other fluids are merged into spentOtherFluids by fluid and
                    // components.
                    int mb = virtualItems * fluid.getAmount();
                    if (fluid.is(Fluids.WATER)) {
                        water -= mb;
                        spent += mb;
                    } else {
                        boolean merged = false;
                        for (FluidStack spentFluid : spentOtherFluids) {
                            if (FluidStack.isSameFluidSameComponents(spentFluid, fluid)) {
                                spentFluid.grow(mb);
                                merged = true;
                                break;
                            }
                        }
                        if (!merged) {
                            spentOtherFluids.add(fluid.copyWithAmount(mb));
                        }
                    }
                    amount -= virtualItems;
                }
            }
            for (Stock stock : made) {
                if (amount > 0 && ItemStack.isSameItemSameComponents(stock.sample, example)) {
                    int used = Math.min(amount, stock.count);
                    stock.count -= used;
                    amount -= used;
                }
            }
            for (Stock stock : base) {
                if (amount > 0 && ItemStack.isSameItemSameComponents(stock.sample, example)) {
                    int used = Math.min(amount, stock.count);
                    stock.count -= used;
                    stock.used += used;
                    amount -= used;
                }
            }
            return new TakeResult(amount == 0, virtualItems);
        }

        boolean take(ItemStack example, int amount) {
            return takeDetailed(example, amount).success();
        }
    }

    /**
     * Snapshot that keeps logistics reserves out of the plan.
     */
    private static Ledger snapshot(ServerLevel level, HabitatControllerBlockEntity owner) {
        return snapshot(level, owner, false);
    }

    /**
     * Builds the starting ledger from every logistics core on the network. Stored stacks with the
     * same item and components are merged into one base stock, and only the part not held back
     * counts as usable.
     */
    private static Ledger snapshot(ServerLevel level, HabitatControllerBlockEntity owner, boolean useReserved) {
        Ledger state = new Ledger(level, owner);
        state.useReserved = useReserved;
        // Reserve and life-support holds are deducted once per item across all cores.
        Map<Item, Integer> remainingReserves = new HashMap<>();
        for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, owner)) {
            for (int slot = 0; slot < core.getActiveSlotCount(); slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                if (stored.isEmpty()) {
                    continue;
                }
                // Example: a hold of 10 over slots of 6 and 8 protects all 6 of the first slot and
                // 4 of the second, leaving 4 usable. With useReserved the logistics reserve drops
                // to zero, but the life-support hold still applies. The map is keyed by Item
                // alone, so stacks with different components share one hold.
                int remainingReserve = remainingReserves.computeIfAbsent(stored.getItem(), item -> (useReserved ? 0
                        : owner.isLogisticsReserveEnabled() ? owner.getLogisticsReserveForItem(stored) : 0)
                        + owner.getLifeSupportPriorityHold(stored));
                int protectedAmount = Math.min(remainingReserve, stored.getCount());
                remainingReserves.put(stored.getItem(), remainingReserve - protectedAmount);
                int usable = stored.getCount() - protectedAmount;
                if (usable <= 0) {
                    continue;
                }
                boolean found = false;
                for (Stock stock : state.base) {
                    if (ItemStack.isSameItemSameComponents(stock.sample, stored)) {
                        stock.count += usable;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    state.base.add(new Stock(stored, usable));
                }
            }
        }
        // Water is read once here as a budget and then spent inside the ledger; other fluids are
        // read live in virtualFluidCount.
        state.water = HabitatStoredFluids.available(level, owner, new FluidStack(Fluids.WATER, 1), useReserved);
        return state;
    }

    /**
     * Recursive crafting planner. It indexes all crafting recipes by result item when built, and
     * its ensure and craft methods call each other on ledger copies. Alongside the plan it keeps
     * diagnostics: the item waited on from a machine, a missing-machine message and the chain of
     * ingredients that led to the block.
     */
    private static final class Planner {
        final ServerLevel level;
        final HabitatControllerBlockEntity owner;
        final Map<Item, List<RecipeHolder<CraftingRecipe>>> recipes = new HashMap<>();
        /**
         * Set when a needed item has no usable recipe but a workshop machine or interface could
         * make it; a later case overwrites an earlier one.
         */
        ItemStack machineWait = ItemStack.EMPTY;
        /**
         * Status text from the machine lookups for an item nothing can make; stays empty when no
         * lookup reports a reason.
         */
        String missingMachine = "";
        /**
         * Items currently being ensured, outermost first; ensure pushes and pops them.
         */
        final List<ItemStack> dependencyTrail = new ArrayList<>();
        /**
         * Copy of dependencyTrail where planning stopped: copied at every machine wait, and at
         * other failures only while still empty.
         */
        List<ItemStack> blockedTrail = List.of();
        /**
         * Grid search limits per recipe: at most 32 grids in total and 4 candidate items tried per
         * ingredient slot.
         */
        private static final int MAX_GRID_OPTIONS = 32;
        private static final int MAX_OPTIONS_PER_SLOT = 4;

        Planner(ServerLevel level, HabitatControllerBlockEntity owner) {
            this.level = level;
            this.owner = owner;
            // Recipes with an empty result are skipped; several recipes may share one result item.
            for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                ItemStack result = holder.value().getResultItem(level.registryAccess());
                if (!result.isEmpty()) {
                    recipes.computeIfAbsent(result.getItem(), ignored -> new ArrayList<>()).add(holder);
                }
            }
        }

        /**
         * Makes the ledger hold at least need of example, crafting as required, and changes state
         * only on success. Fluid-backed items are never crafted. An Item already in active is
         * refused, which stops cycles such as A needing B needing A. Each recipe for the item is
         * tried on its own copy, so a recipe that fails part way leaves no trace.
         */
        boolean ensure(Ledger state, ItemStack example, int need, int depth, Set<Item> active) {
            if (state.count(example) >= need) {
                return true;
            }
            if (depth >= MAX_DEPTH || state.steps >= MAX_STEPS || HabitatStoredFluids.isFluidIngredient(example)) {
                return false;
            }
            if (!active.add(example.getItem())) {
                return false;
            }
            dependencyTrail.add(example.copyWithCount(1));
            try {
                for (RecipeHolder<CraftingRecipe> holder : recipes.getOrDefault(example.getItem(), List.of())) {
                    ItemStack output = holder.value().getResultItem(level.registryAccess());
                    // The index is keyed by Item only, so results whose components differ are
                    // skipped here.
                    if (!ItemStack.isSameItemSameComponents(output, example)) {
                        continue;
                    }
                    Ledger trial = state.copy();
                    boolean ok = true;
                    // Crafts one batch per pass until the count is reached. Example: needing 4
                    // with 1 in stock takes three passes of a recipe that makes 1. A recipe that
                    // makes 4 takes one pass and leaves 1 extra in made.
                    while (trial.count(example) < need && trial.steps < MAX_STEPS) {
                        boolean crafted = false;
                        // Grids are rebuilt from trial on each pass because the stock-based
                        // ranking of ingredient choices changes after every craft; the first grid
                        // that crafts is kept.
                        for (List<ItemStack> grid : chooseGrids(holder, trial)) {
                            Ledger attempt = trial.copy();
                            if (craft(attempt, holder, grid, depth + 1, active)) {
                                trial.overwrite(attempt);
                                crafted = true;
                                break;
                            }
                        }
                        if (!crafted) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok && trial.count(example) >= need) {
                        state.overwrite(trial);
                        return true;
                    }
                }
                // No recipe worked. If a machine can make the item, the plan stops here as a wait
                // on that machine rather than a plain failure.
                if (WorkshopMachineInterfaceBlockEntity.hasMatchingInterface(level, owner, example)
                        || WorkshopMachineBlockEntity.hasProducer(level, owner, example)) {
                    machineWait = example.copyWithCount(1);
                    blockedTrail = List.copyOf(dependencyTrail);
                    return false;
                }
                // Keeps the deepest trail from the first failure, since the outer ensure calls
                // that fail afterwards have shorter trails.
                if (blockedTrail.isEmpty()) {
                    blockedTrail = List.copyOf(dependencyTrail);
                }
                String unavailable = WorkshopMachineInterfaceBlockEntity.unavailableLine(level, owner, example);
                if (!unavailable.isEmpty()) {
                    missingMachine = unavailable;
                } else {
                    String missing = WorkshopMachineBlockEntity.missingProducer(level, owner, example);
                    if (!missing.isEmpty()) {
                        missingMachine = missing;
                    }
                }
                return false;
            } finally {
                // Runs on every exit, so the trail and the cycle guard match the call stack again.
                dependencyTrail.remove(dependencyTrail.size() - 1);
                active.remove(example.getItem());
            }
        }

        /**
         * Lists candidate 3x3 grids for a recipe, with ingredient choices ordered by how easily
         * the ledger can supply them. Shapeless recipes are treated as width 3, so their
         * ingredients fill slots from 0 onward in order. A recipe with no ingredients, more than
         * nine, or a width outside 1 to 3 gives no grids.
         */
        private List<List<ItemStack>> chooseGrids(RecipeHolder<CraftingRecipe> holder, Ledger state) {
            CraftingRecipe recipe = holder.value();
            List<Ingredient> ingredients = recipe.getIngredients();
            if (ingredients.isEmpty() || ingredients.size() > 9) {
                return List.of();
            }
            int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
            if (width < 1 || width > 3) {
                return List.of();
            }
            List<List<ItemStack>> grids = new ArrayList<>();
            List<ItemStack> base = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                base.add(ItemStack.EMPTY);
            }
            appendGrids(recipe, ingredients, width, 0, state, base, grids);
            return grids;
        }

        /**
         * Rejects a grid whose only input is out of stock and would have to be crafted first. This
         * applies when that input is compressed or waxed by registry name, or when some recipe
         * crafts that input back from this recipe's result. Example: a recipe turning one block
         * into nine pieces is refused while no block is stored if the block's own recipe accepts
         * those pieces. The planner therefore does not build the block out of the very pieces it
         * wants. Grids with several inputs, or with an input in stock, always pass.
         */
        private boolean isUnavailableReverseConversion(CraftingRecipe recipe,
                List<ItemStack> grid, Ledger state) {
            ItemStack onlyInput = ItemStack.EMPTY;
            for (ItemStack stack : grid) {
                if (stack.isEmpty()) continue;
                if (!onlyInput.isEmpty()) return false;
                onlyInput = stack;
            }
            if (onlyInput.isEmpty() || state.count(onlyInput) > 0) return false;
            String path = BuiltInRegistries.ITEM.getKey(onlyInput.getItem()).getPath();
            if (path.startsWith("compressed_") || path.contains("_compressed_")
                    || path.startsWith("waxed_") || path.contains("_waxed_")) {
                // An out-of-stock compressed or waxed single input counts as unavailable.
                return true;
            }
            ItemStack result = recipe.getResultItem(level.registryAccess());
            // The reverse-recipe test only applies when the recipe makes more than one item.
            if (result.isEmpty() || result.getCount() <= 1) return false;
            for (RecipeHolder<CraftingRecipe> candidate : recipes.getOrDefault(onlyInput.getItem(), List.of())) {
                ItemStack candidateResult = candidate.value().getResultItem(level.registryAccess());
                if (candidateResult.isEmpty() || !ItemStack.isSameItemSameComponents(candidateResult, onlyInput)) continue;
                boolean hasIngredient = false;
                boolean fromPlannedResult = true;
                for (Ingredient ingredient : candidate.value().getIngredients()) {
                    if (ingredient.isEmpty()) continue;
                    hasIngredient = true;
                    if (!ingredient.test(result)) {
                        fromPlannedResult = false;
                        break;
                    }
                }
                if (hasIngredient && fromPlannedResult) return true;
            }
            return false;
        }

        /**
         * Depth-first search that places one ingredient per call. It adds a grid once every
         * ingredient is placed, the whole grid matches the recipe and the reversal check passes.
         * current is shared by all calls, and out stops growing at MAX_GRID_OPTIONS.
         */
        private void appendGrids(CraftingRecipe recipe, List<Ingredient> ingredients,
                int width, int index, Ledger state, List<ItemStack> current,
                List<List<ItemStack>> out) {
            if (out.size() >= MAX_GRID_OPTIONS) {
                return;
            }
            if (index == ingredients.size()) {
                if (recipe.matches(CraftingInput.of(3, 3, current), level)
                        && !isUnavailableReverseConversion(recipe, current, state)) {
                    out.add(List.copyOf(current));
                }
                return;
            }
            // Shaped ingredients are listed row by row at the recipe width and mapped into the
            // 3-wide grid. With width 2, index 3 is row 1, column 1, which is slot 4. Shapeless
            // ingredients use their index directly.
            int slot = recipe instanceof ShapedRecipe
                    ? index / width * 3 + index % width
                    : index;
            if (slot >= 9) {
                return;
            }
            Ingredient ingredient = ingredients.get(index);
            // An empty ingredient is a gap in a shaped pattern, so its slot stays empty.
            if (ingredient.isEmpty()) {
                appendGrids(recipe, ingredients, width, index + 1, state, current, out);
                return;
            }
            // Distinct items the ingredient accepts, each at count 1.
            List<ItemStack> options = new ArrayList<>();
            for (ItemStack option : ingredient.getItems()) {
                if (!option.isEmpty() && !options.stream().anyMatch(
                        existing -> ItemStack.isSameItemSameComponents(existing, option))) {
                    options.add(option.copyWithCount(1));
                }
            }
            // Ranks options: in stock first, then craftable here, then made by a workshop machine,
            // then anything else. List.sort is stable, so ties keep the ingredient's own order.
            options.sort(Comparator.comparingInt(option -> {
                if (state.count(option) > 0) {
                    return 0;
                }
                if (recipes.containsKey(option.getItem())) {
                    return 1;
                }
                if (WorkshopMachineInterfaceBlockEntity.hasMatchingInterface(level, owner, option)
                        || WorkshopMachineBlockEntity.hasProducer(level, owner, option)) {
                    return 2;
                }
                return 3;
            }));
            // Only the first four ranked options per slot are tried.
            int added = 0;
            for (ItemStack option : options) {
                if (added++ >= MAX_OPTIONS_PER_SLOT || out.size() >= MAX_GRID_OPTIONS) {
                    break;
                }
                current.set(slot, option);
                appendGrids(recipe, ingredients, width, index + 1, state, current, out);
            }
            // Clears the slot on the way out, so current is empty again here for the caller.
            current.set(slot, ItemStack.EMPTY);
        }

        /**
         * Simulates one craft of the recipe from a full 3x3 grid and updates state only on
         * success. Each occupied slot first ensures one of its item, crafting it if needed, and
         * then takes it, so two slots with the same item each secure their own copy. A result over
         * 64 is refused. The result goes to made and to the production totals, followed by any
         * container remainders.
         */
        boolean craft(Ledger state, RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, int depth, Set<Item> active) {
            if (state.steps >= MAX_STEPS || depth >= MAX_DEPTH || grid.size() != 9) {
                return false;
            }
            // ofPositioned trims empty rows and columns. matches, assemble and getRemainingItems
            // all see the trimmed input, and top and left map it back onto the grid.
            CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, grid);
            CraftingInput input = positioned.input();
            if (!holder.value().matches(input, level)) {
                return false;
            }
            ItemStack result = holder.value().assemble(input, level.registryAccess());
            if (result.isEmpty() || result.getCount() > 64) {
                return false;
            }
            Ledger trial = state.copy();
            // Marks slots paid for from stored fluid, so no remainders are created for them.
            boolean[] slotUsedVirtualFluid = new boolean[9];
            for (int slot = 0; slot < grid.size(); slot++) {
                ItemStack ingredient = grid.get(slot);
                if (!ingredient.isEmpty()) {
                    if (!ensure(trial, ingredient, 1, depth + 1, active)) {
                        return false;
                    }
                    Ledger.TakeResult take = trial.takeDetailed(ingredient, 1);
                    if (!take.success()) {
                        return false;
                    }
                    slotUsedVirtualFluid[slot] = take.virtualFluidItems() > 0;
                }
            }
            trial.steps++;
            trial.add(result);
            trial.recordProduction(result);
            List<ItemStack> remaining = holder.value().getRemainingItems(input);
            for (int i = 0; i < Math.min(9, remaining.size()); i++) {
                ItemStack leftover = remaining.get(i);
                // The remainders follow the cut-down input; slot is the same cell in the 3x3 grid.
                int slot = (positioned.top() + i / input.width()) * 3 + positioned.left() + i % input.width();
                // Example: items only in slots 4 and 5 give a 2-wide input at top 1, left 1, so
                // remainder 1 maps to (1+0)*3+1+1, which is slot 5.
                if (!slotUsedVirtualFluid[slot] && !leftover.isEmpty()) {
                    trial.add(leftover);
                }
            }
            state.overwrite(trial);
            return true;
        }
    }

    /**
     * Shortest form: no status output, no progress output, reserves kept.
     */
    public static boolean craftBatch(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid) {
        return craftBatch(level, owner, holder, grid, ignored -> {});
    }

    public static boolean craftBatch(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, Consumer<String> statusSink) {
        return craftBatch(level, owner, holder, grid, statusSink, ignored -> {});
    }

    /** Crafts one batch into shared storage, reporting status and plan progress. */
    public static boolean craftBatch(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, Consumer<String> statusSink,
            Consumer<PlanProgress> progressSink) {
        // Reserves stay protected in this form.
        return craftBatch(level, owner, holder, grid, statusSink, progressSink, false);
    }

    /** Like the other overloads; with useReserved, protected stock may also be used. */
    public static boolean craftBatch(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, Consumer<String> statusSink,
            Consumer<PlanProgress> progressSink, boolean useReserved) {
        // Rejects grids that are not 9 cells or do not match, then checks that the result would
        // fit in shared storage before any planning.
        if (grid.size() != 9 || !holder.value().matches(CraftingInput.of(3, 3, grid), level)) {
            statusSink.accept("Invalid crafting pattern");
            return false;
        }
        ItemStack root = holder.value().assemble(CraftingInput.of(3, 3, grid), level.registryAccess());
        if (root.isEmpty()) { statusSink.accept("Invalid crafting result"); return false; }
        if (!HabitatLogisticsNetwork.insertAny(level, owner, root, true).isEmpty()) {
            statusSink.accept("Shared storage is full");
            return false;
        }
        // The snapshot and planner are built fresh for each call, so each batch plans against
        // current storage.
        Ledger state = snapshot(level, owner, useReserved);
        Planner planner = new Planner(level, owner);
        // After a successful plan, the root is taken back out of made. commit then inserts it once
        // as the primary stack and not again with the byproducts.
        if (!planner.craft(state, holder, grid, 0, new HashSet<>()) || !state.take(root, root.getCount())) {
            List<ItemStack> full = new ArrayList<>();
            // Builds the chain above the blocked item by walking the trail back from its
            // second-to-last entry, then ends it with the root. Example: a trail A, B, C with C
            // blocked gives B, A, root.
            for (int i = planner.blockedTrail.size() - 2; i >= 0; i--) {
                full.add(planner.blockedTrail.get(i).copyWithCount(1));
            }
            if (full.isEmpty() || !ItemStack.isSameItemSameComponents(full.get(full.size() - 1), root)) {
                full.add(root.copyWithCount(1));
            }
            // The blocked item is the machine wait if there is one, otherwise the last trail
            // entry, otherwise empty.
            progressSink.accept(new PlanProgress(planner.machineWait.isEmpty()
                    ? (planner.blockedTrail.isEmpty()
                            ? ItemStack.EMPTY
                            : planner.blockedTrail.get(planner.blockedTrail.size() - 1).copyWithCount(1))
                    : planner.machineWait.copyWithCount(1),
                    List.copyOf(full), List.of()));
            // Status priority: a missing-machine message first, then a machine wait, which also
            // asks that machine to start producing, then a generic failure.
            if (!planner.missingMachine.isEmpty()) {
                statusSink.accept(planner.missingMachine);
            } else if (!planner.machineWait.isEmpty()) {
                requestMachineProduct(level, owner, planner.machineWait, new HashSet<>(), 0);
                statusSink.accept("Waiting for "
                        + planner.machineWait.getHoverName().getString()
                        + " from Workshop machinery");
            } else {
                statusSink.accept("Missing ingredients or no valid crafting path");
            }
            return false;
        }
        // On success, committedSteps lists every crafted total, including the root and
        // intermediates used up along the way; an empty status clears any earlier message.
        boolean ok = commit(level, owner, state, root);
        if (ok) {
            List<ItemStack> produced = new ArrayList<>();
            for (Stock stock : state.produced) {
                if (stock.count > 0) {
                    produced.add(stock.sample.copyWithCount(stock.count));
                }
            }
            progressSink.accept(new PlanProgress(root.copyWithCount(1), List.of(), produced));
        }
        if (ok) statusSink.accept("");
        else statusSink.accept("Storage full or protected resources unavailable");
        return ok;
    }

    /**
     * One preview row. preview fills needed, live available and protected counts for stock it
     * used; for crafted items, needed and produced both hold the total made.
     * DependencyPreview.finish passes the line's kind code as produced and the tree depth as
     * depth. The five-argument form sets depth to 0.
     */
    public record PreviewLine(ItemStack item, int needed, int available, int protectedCount,
            int produced, int depth) {
        public PreviewLine(ItemStack item, int needed, int available, int protectedCount, int produced) {
            this(item, needed, available, protectedCount, produced, 0);
        }
    }
    /**
     * complete is true only when every requested batch, or the whole tree, could be planned.
     * simulatedBatches and subcrafts count batches and simulated crafts, waterMb is the water
     * spent, and protectedRequired marks plans that need held-back stock.
     */
    public record CraftPreview(List<PreviewLine> lines, boolean complete, int simulatedBatches,
            int subcrafts, int waterMb, ItemStack blocked, boolean protectedRequired) {
    }

    /**
     * Simulates up to requestedBatches crafts in one ledger, so later batches see what earlier
     * ones used, and stops at the first batch that cannot be planned. Nothing in storage changes.
     * A count outside 1 to 64 or an invalid grid gives an empty, incomplete preview.
     */
    public static CraftPreview preview(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid,
            int requestedBatches, boolean useReserved) {
        if (requestedBatches < 1 || requestedBatches > 64 || grid.size() != 9
                || !holder.value().matches(CraftingInput.of(3, 3, grid), level)) {
            return new CraftPreview(List.of(), false, 0, 0, 0, ItemStack.EMPTY, false);
        }
        ItemStack root = holder.value().assemble(CraftingInput.of(3, 3, grid), level.registryAccess());
        if (root.isEmpty()) {
            return new CraftPreview(List.of(), false, 0, 0, 0, ItemStack.EMPTY, false);
        }
        Ledger state = snapshot(level, owner, useReserved);
        Planner planner = new Planner(level, owner);
        int completed = 0;
        int countedSteps = 0;
        while (completed < requestedBatches) {
            // The step cap is reset per batch, while countedSteps keeps the total across batches.
            state.steps = 0;
            if (!planner.craft(state, holder, grid, 0, new HashSet<>()) || !state.take(root, root.getCount())) {
                break;
            }
            countedSteps += state.steps;
            completed++;
        }
        List<PreviewLine> baseLines = new ArrayList<>();
        boolean needsProtected = false;
        // Rows for stored stock the plan used. protectedCount is what a confirmed craft could
        // reach beyond normal availability, and using more than is normally available marks
        // protected stock as required.
        for (Stock stock : state.base) {
            if (stock.used <= 0) continue;
            int available = HabitatLogisticsNetwork.countAvailableMatching(level, owner, stock.sample);
            int protectedCount = Math.max(0, HabitatLogisticsNetwork.countForConfirmedCraft(level, owner,
                    stock.sample) - available);
            if (stock.used > available) needsProtected = true;
            baseLines.add(new PreviewLine(stock.sample.copyWithCount(1), stock.used, available,
                    protectedCount, 0));
        }
        ItemStack blocked = planner.machineWait.isEmpty()
                ? (planner.blockedTrail.isEmpty() ? ItemStack.EMPTY
                        : planner.blockedTrail.get(planner.blockedTrail.size() - 1))
                : planner.machineWait;
        // When batches fall short, the blocking item is shown with a need of 1 unless a stock row
        // already covers it.
        if (completed < requestedBatches && !blocked.isEmpty()
                && baseLines.stream().noneMatch(line -> ItemStack.isSameItemSameComponents(line.item(), blocked))) {
            int available = HabitatLogisticsNetwork.countAvailableMatching(level, owner, blocked);
            int protectedCount = Math.max(0, HabitatLogisticsNetwork.countForConfirmedCraft(level, owner,
                    blocked) - available);
            baseLines.add(new PreviewLine(blocked.copyWithCount(1), 1, available, protectedCount, 0));
        }
        List<PreviewLine> madeLines = new ArrayList<>();
        for (Stock stock : state.produced) {
            if (stock.count > 0) {
                madeLines.add(new PreviewLine(stock.sample.copyWithCount(1), stock.count, 0, 0, stock.count));
            }
        }
        // Crafted totals follow the stock rows.
        baseLines.addAll(madeLines);
        return new CraftPreview(List.copyOf(baseLines), completed == requestedBatches, completed,
                countedSteps, state.spent, blocked.copy(), needsProtected);
    }

    /**
     * Tree preview for a machine output. Kind 2 uses a native workshop producer and kind 3 a
     * configured machine interface; any other kind shows the output as having no producer.
     */
    public static CraftPreview previewMachineTree(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack output, int quantity, int kind, boolean useReserved) {
        DependencyPreview preview = new DependencyPreview(level, owner, useReserved);
        boolean complete = preview.machine(output.copyWithCount(1), quantity, kind, 0, new HashSet<>());
        return preview.finish(complete);
    }

    /**
     * Tree preview for quantity batches of a crafting grid.
     */
    public static CraftPreview previewCraftTree(ServerLevel level, HabitatControllerBlockEntity owner,
            RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, int quantity, boolean useReserved) {
        DependencyPreview preview = new DependencyPreview(level, owner, useReserved);
        boolean complete = preview.craftingRoot(holder, grid, quantity);
        return preview.finish(complete);
    }

    /**
     * Estimates a whole dependency tree by arithmetic instead of craft-by-craft simulation. Each
     * level works out ceil(missing / per craft) crafts, uses the first usable grid of a recipe,
     * multiplies its inputs and recurses, returning any surplus to the shared stock ledger. Each
     * item gets one line with its summed need, shallowest depth and highest kind: 0 for plain
     * need, 1 crafted, 2 machine-made, 3 without a producer. uncertain marks results that hit a
     * limit or rely on chance.
     */
    private static final class DependencyPreview {
        private static final int MAX_TREE_LINES = 128;
        private static final class Line {
            final ItemStack item; int need; int depth; int kind;
            Line(ItemStack item, int need, int depth, int kind) {
                this.item = item.copyWithCount(1); this.need = need; this.depth = depth; this.kind = kind;
            }
        }
        private final ServerLevel level;
        private final HabitatControllerBlockEntity owner;
        private final Ledger stock;
        private final Planner planner;
        private final List<Line> lines = new ArrayList<>();
        private int steps;
        private int batches;
        private int water;
        private boolean uncertain;

        DependencyPreview(ServerLevel level, HabitatControllerBlockEntity owner, boolean useReserved) {
            this.level = level; this.owner = owner; this.stock = snapshot(level, owner, useReserved);
            this.planner = new Planner(level, owner);
        }

        /**
         * Validates like preview, counts quantity as both batches and steps, and puts the root
         * item on the cycle guard so no ingredient is planned through the root. Repeated grid
         * items are merged first, so an item in three slots with quantity 4 is needed as 12.
         */
        boolean craftingRoot(RecipeHolder<CraftingRecipe> holder, List<ItemStack> grid, int quantity) {
            if (quantity < 1 || quantity > 64 || grid.size() != 9
                    || !holder.value().matches(CraftingInput.of(3, 3, grid), level)) return false;
            ItemStack root = holder.value().assemble(CraftingInput.of(3, 3, grid), level.registryAccess());
            if (root.isEmpty()) return false;
            batches = quantity; steps = quantity; boolean complete = true;
            Set<Item> stack = new HashSet<>(); stack.add(root.getItem());
            for (ItemStack ingredient : combinedMachineInputs(grid)) {
                if (!ingredient(ingredient, ingredient.getCount() * quantity, 0, stack)) complete = false;
            }
            return complete;
        }

        /**
         * Adds count to the item's line or opens a new one. Needs are capped at Short.MAX_VALUE;
         * depth keeps the shallowest value and kind the highest. Returns null for an empty or zero
         * request, and also, after setting uncertain, when MAX_TREE_LINES lines already exist.
         */
        private Line show(ItemStack item, int count, int depth, int kind) {
            if (item.isEmpty() || count <= 0) return null;
            for (Line line : lines) {
                if (ItemStack.isSameItemSameComponents(line.item, item)) {
                    line.need = Math.min(Short.MAX_VALUE, line.need + count);
                    line.depth = Math.min(line.depth, depth); line.kind = Math.max(line.kind, kind); return line;
                }
            }
            if (lines.size() >= MAX_TREE_LINES) { uncertain = true; return null; }
            Line line = new Line(item, count, depth, kind); lines.add(line); return line;
        }

        /**
         * Plans quantity of one item. It records the full need on the item's line, takes what
         * stock holds, and covers the rest in order of preference. That order is the first recipe
         * with a grid free of items on the current branch, then a native machine, then a machine
         * interface. Example: 7 needed with 2 in stock and a recipe making 4 gives 5 missing, 2
         * crafts and a surplus of 3 returned to stock. A fluid-backed item is never crafted.
         */
        private boolean ingredient(ItemStack item, int quantity, int depth, Set<Item> stack) {
            if (item.isEmpty() || quantity <= 0) return true;
            Line line = show(item, quantity, depth, 0);
            // Reaching the line cap, a limit, or an item already on this branch gives up with the
            // result marked uncertain.
            if (line == null || depth >= MAX_DEPTH || steps >= MAX_STEPS || !stack.add(item.getItem())) { uncertain = true; return false; }
            try {
                int available = stock.count(item);
                int usedAvailable = Math.min(quantity, available);
                // Taking from the shared ledger lets later lines for the same item see the reduced
                // stock.
                if (usedAvailable > 0 && !stock.take(item, usedAvailable)) { uncertain = true; return false; }
                int missing = quantity - usedAvailable;
                if (missing <= 0) return true;
                if (HabitatStoredFluids.isFluidIngredient(item)) return false;
                for (RecipeHolder<CraftingRecipe> holder : planner.recipes.getOrDefault(item.getItem(), List.of())) {
                    ItemStack result = holder.value().getResultItem(level.registryAccess());
                    if (result.isEmpty() || !ItemStack.isSameItemSameComponents(result, item)) continue;
                    List<List<ItemStack>> options = planner.chooseGrids(holder, stock);
                    List<ItemStack> grid = null;
                    for (List<ItemStack> candidate : options) {
                        // A grid is skipped if any of its inputs is already being planned higher
                        // on this branch.
                        if (candidate.stream().noneMatch(input -> !input.isEmpty() && stack.contains(input.getItem()))) {
                            grid = candidate; break;
                        }
                    }
                    if (grid == null) continue;
                    int resultPerCraft = Math.max(1, result.getCount());
                    int crafts = (missing + resultPerCraft - 1) / resultPerCraft;
                    if (crafts > MAX_STEPS || steps + crafts > MAX_STEPS) { uncertain = true; return false; }
                    line.kind = 1; steps += crafts; boolean complete = true;
                    for (ItemStack child : combinedMachineInputs(grid)) {
                        if (!ingredient(child, child.getCount() * crafts, depth + 1, stack)) complete = false;
                    }
                    int surplus = crafts * resultPerCraft - missing;
                    if (surplus > 0) stock.add(item.copyWithCount(surplus));
                    return complete;
                }
                WorkshopMachineBlockEntity.NativeProducer machine = WorkshopMachineBlockEntity.findProducer(level, owner,
                        item);
                if (machine != null) {
                    line.kind = 2;
                    return machineInputs(item, missing, machine.recipe(), null, depth, stack);
                }
                WorkshopMachineInterfaceBlockEntity external = WorkshopMachineInterfaceBlockEntity
                        .findConfiguredInterface(level, owner, item);
                if (external != null) {
                    line.kind = 2;
                    return machineInputs(item, missing, null, external.patternForOutput(item), depth, stack);
                }
                // With no producer, kind 3 is set only when a machine lookup reports a reason;
                // either way the item stays incomplete.
                if (!WorkshopMachineBlockEntity.missingProducer(level, owner, item).isEmpty()
                        || !WorkshopMachineInterfaceBlockEntity.unavailableLine(level, owner, item).isEmpty()) {
                    line.kind = 3; return false;
                }
                return false;
            } finally {
                stack.remove(item.getItem());
            }
        }

        /**
         * Root of a machine-output tree. depth - 1 is passed on so machineInputs sees a negative
         * depth and records its craft count as the batch count; the inputs then appear at depth 0.
         */
        private boolean machine(ItemStack output, int quantity, int kind, int depth, Set<Item> stack) {
            if (quantity <= 0 || depth >= MAX_DEPTH || steps >= MAX_STEPS || !stack.add(output.getItem())) {
                uncertain = true; return false;
            }
            try {
                WorkshopMachineBlockEntity.NativeProducer machine = kind == 2
                        ? WorkshopMachineBlockEntity.findProducer(level, owner, output) : null;
                WorkshopMachineInterfaceBlockEntity external = kind == 3
                        ? WorkshopMachineInterfaceBlockEntity.findConfiguredInterface(level, owner, output) : null;
                if (machine == null && external == null) {
                    show(output, quantity, depth, 3); return false;
                }
                return machineInputs(output, quantity, machine == null ? null : machine.recipe(),
                        external == null ? null : external.patternForOutput(output), depth - 1, stack);
            } finally {
                stack.remove(output.getItem());
            }
        }

        /**
         * Expands a machine job into its inputs. crafts is the output quantity divided by the
         * output per run, rounded up. A native recipe has at most one input item, while an
         * interface pattern may have several. A success chance below 100 makes the estimate
         * uncertain. Example: 10 wanted at 4 per run gives 3 runs and a surplus of 2 added to
         * stock.
         */
        private boolean machineInputs(ItemStack output, int quantity, WorkshopMachineRecipe nativeRecipe,
                WorkshopMachineInterfaceBlockEntity.Pattern external, int depth, Set<Item> stack) {
            if (nativeRecipe == null && external == null) return false;
            int perCraft = nativeRecipe == null ? Math.max(1, external.output().getCount())
                    : Math.max(1, nativeRecipe.outputCount());
            int crafts = (quantity + perCraft - 1) / perCraft;
            if (crafts > MAX_STEPS || steps + crafts > MAX_STEPS) { uncertain = true; return false; }
            if (depth < 0) batches = crafts;
            steps += crafts; boolean complete = true;
            List<ItemStack> inputs = new ArrayList<>();
            if (nativeRecipe != null) {
                nativeRecipe.inputItem().ifPresent(item -> {
                    if (nativeRecipe.inputCount() > 0) inputs.add(new ItemStack(item, nativeRecipe.inputCount()));
                });
                if (nativeRecipe.successChancePercent() < 100) uncertain = true;
            } else inputs.addAll(external.inputs());
            for (ItemStack input : combinedMachineInputs(inputs)) {
                if (HabitatStoredFluids.isFluidIngredient(input)) {
                    if (!ingredient(input, input.getCount() * crafts, depth + 1, stack)) complete = false;
                    continue;
                }
                if (!ingredient(input, input.getCount() * crafts, depth + 1, stack)) complete = false;
            }
            int surplus = crafts * perCraft - quantity;
            if (surplus > 0) stock.add(output.copyWithCount(surplus));
            return complete;
        }

        /**
         * Turns the lines into preview rows with live storage counts. protectedRequired is set
         * when any used base stock exceeds normal availability. It is also set when a fluid-backed
         * line needs more than normal availability but no more than a confirmed craft could reach.
         * For fluid-backed lines, availability adds the fluid divided by the mB per item to the
         * physical count. complete also requires uncertain to be false.
         */
        CraftPreview finish(boolean complete) {
            List<PreviewLine> preview = new ArrayList<>();
            boolean protectedRequired = false;
            for (Stock base : stock.base) {
                if (base.used <= 0) continue;
                int available = HabitatLogisticsNetwork.countAvailableMatching(level, owner, base.sample);
                if (base.used > available) protectedRequired = true;
            }
            for (Line line : lines) {
                FluidStack fluid = HabitatStoredFluids.ingredient(line.item);
                int available; int protectedCount;
                if (!fluid.isEmpty()) {
                    int physicalAvailable = HabitatLogisticsNetwork.countAvailableMatching(level, owner, line.item);
                    int physicalConfirmed = HabitatLogisticsNetwork.countForConfirmedCraft(level, owner, line.item);
                    int virtualNormal = HabitatStoredFluids.available(level, owner, fluid) / fluid.getAmount();
                    int virtualConfirmed = HabitatStoredFluids.available(level, owner, fluid, true) / fluid.getAmount();
                    available = physicalAvailable + virtualNormal;
                    protectedCount = Math.max(0, physicalConfirmed - physicalAvailable)
                            + Math.max(0, HabitatStoredFluids.total(level, owner, fluid) / fluid.getAmount() - virtualNormal);
                    if (line.need > available && line.need <= physicalConfirmed + virtualConfirmed) protectedRequired = true;
                } else {
                    available = HabitatLogisticsNetwork.countAvailableMatching(level, owner, line.item);
                    protectedCount = Math.max(0, HabitatLogisticsNetwork.countForConfirmedCraft(level, owner, line.item) - available);
                }
                preview.add(new PreviewLine(line.item, line.need, available, protectedCount, line.kind, line.depth));
            }
            return new CraftPreview(List.copyOf(preview), complete && !uncertain, batches, steps, stock.spent,
                    ItemStack.EMPTY, protectedRequired);
        }
    }

    /**
     * Merges stacks with the same item and components into one entry with the summed count,
     * keeping first-appearance order and dropping empties. The inputs are copied, so the caller's
     * stacks keep their counts. Example: A×1, B×2, A×1 becomes A×2, B×2. A merged count may exceed
     * a normal stack size.
     */
    private static List<ItemStack> combinedMachineInputs(List<ItemStack> inputs) {
        List<ItemStack> normalized = new ArrayList<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            boolean added = false;
            for (int index = 0; index < normalized.size(); index++) {
                ItemStack existing = normalized.get(index);
                if (ItemStack.isSameItemSameComponents(existing, input)) {
                    normalized.set(index, existing.copyWithCount(existing.getCount() + input.getCount()));
                    added = true;
                    break;
                }
            }
            if (!added) normalized.add(input.copy());
        }
        return normalized;
    }

    /**
     * Starts one machine job tied to a logistics core's ticket: kind 3 uses a matching machine
     * interface, kind 2 a native workshop machine, and any other kind fails. Missing inputs are
     * crafted first, and each crafted subcomponent is reported to the core. Protected stock is
     * used only when the core is loaded and allows it for this ticket and kind. On success the
     * machine is assigned the job and the core tracks the producer's position.
     */
    public static boolean requestVisibleMachineProduct(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack output, int kind, BlockPos corePos, UUID ticket) {
        if (ticket == null || output.isEmpty()) return false;
        boolean useProtected = level.hasChunkAt(corePos)
                && level.getBlockEntity(corePos) instanceof HabitatLogisticsCoreBlockEntity core
                && core.allowsProtectedForTicket(ticket, kind);
        // Reports each crafted subcomponent to the core at corePos, but only while its chunk is
        // loaded.
        Consumer<ItemStack> recordSubcraft = crafted -> {
            if (!level.hasChunkAt(corePos)) return;
            BlockEntity entity = level.getBlockEntity(corePos);
            if (entity instanceof HabitatLogisticsCoreBlockEntity jobCore) {
                jobCore.recordDirectSubcraft(ticket, kind, crafted);
            }
        };
        if (kind == 3) {
            WorkshopMachineInterfaceBlockEntity external = WorkshopMachineInterfaceBlockEntity
                    .findMatchingInterface(level, owner, output);
            // The interface must have no pending request. A fluid input, or an input that cannot
            // be crafted, fails the whole request.
            if (external == null || external.requested() != 0) return false;
            WorkshopMachineInterfaceBlockEntity.Pattern pattern = external.patternForOutput(output);
            if (pattern == null) return false;
            List<ItemStack> directInputs = combinedMachineInputs(pattern.inputs());
            for (ItemStack input : directInputs) {
                if (HabitatStoredFluids.isFluidIngredient(input)
                        || !craftIngredientForMachine(level, owner, input, input.getCount(),
                        new HashSet<>(), 0, useProtected, recordSubcraft)) return false;
            }
            // Checks every input again after crafting, since crafting a later input can use up
            // stock of an earlier one.
            for (ItemStack input : directInputs) {
                int available = useProtected
                        ? HabitatLogisticsNetwork.countForConfirmedCraft(level, owner, input)
                        : HabitatLogisticsNetwork.countAvailableMatching(level, owner, input);
                if (available < input.getCount()) return false;
            }
            if (!external.request(output, 1)) return false;
            external.assignDirectJob(corePos, ticket);
            if (level.hasChunkAt(corePos)
                    && level.getBlockEntity(corePos) instanceof HabitatLogisticsCoreBlockEntity jobCore) {
                jobCore.trackMachineProducer(ticket, kind, external.getBlockPos());
            }
            return true;
        }
        if (kind != 2) return false;
        WorkshopMachineBlockEntity.NativeProducer machine = WorkshopMachineBlockEntity.findProducer(level, owner, output);
        if (machine == null || !machine.machine().canAcceptDirectJob()) return false;
        WorkshopMachineRecipe recipe = machine.recipe();
        // The native recipe has at most one input item, needed at inputCount.
        ItemStack input = recipe.inputItem().map(ItemStack::new).orElse(ItemStack.EMPTY);
        if (!input.isEmpty() && !craftIngredientForMachine(level, owner, input, recipe.inputCount(),
                new HashSet<>(), 0, useProtected, recordSubcraft)) return false;
        if (!machine.machine().requestNative(recipe)) return false;
        machine.machine().assignDirectJob(corePos, ticket);
        if (level.hasChunkAt(corePos)
                && level.getBlockEntity(corePos) instanceof HabitatLogisticsCoreBlockEntity jobCore) {
            jobCore.trackMachineProducer(ticket, kind, machine.machine().getBlockPos());
        }
        return true;
    }

    /**
     * Best-effort request for a machine product the planner waited on; it returns nothing and
     * stops quietly at any failure. A native producer is preferred, otherwise a matching interface
     * is used. Missing inputs are crafted first, and the machine is asked only once its inputs are
     * in storage. active is shared with craftIngredientForMachine so a chain of machine waits
     * cannot loop, and depth is bounded by MAX_DEPTH.
     */
    private static void requestMachineProduct(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack output, Set<Item> active, int depth) {
        if (depth >= MAX_DEPTH || output.isEmpty() || !active.add(output.getItem())) return;
        try {
            WorkshopMachineBlockEntity.NativeProducer native_ = WorkshopMachineBlockEntity.findProducer(level, owner, output);
            if (native_ != null) {
                WorkshopMachineRecipe recipe = native_.recipe();
                ItemStack input = recipe.inputItem().map(ItemStack::new).orElse(ItemStack.EMPTY);
                int need = recipe.inputCount();
                if (!input.isEmpty() && HabitatLogisticsNetwork.countAvailableMatching(level, owner, input) < need) {
                    craftIngredientForMachine(level, owner, input, need, active, depth + 1);
                }
                if (input.isEmpty() || HabitatLogisticsNetwork.countAvailableMatching(level, owner, input) >= need) {
                    native_.machine().requestNative(recipe);
                }
                return;
            }
            WorkshopMachineInterfaceBlockEntity external = WorkshopMachineInterfaceBlockEntity
                    .findMatchingInterface(level, owner, output);
            if (external == null) return;
            WorkshopMachineInterfaceBlockEntity.Pattern pattern = external.patternForOutput(output);
            if (pattern == null) return;
            List<ItemStack> inputs = combinedMachineInputs(pattern.inputs());
            for (ItemStack input : inputs) {
                // An interface pattern with a fluid input is not requested.
                if (HabitatStoredFluids.isFluidIngredient(input)) return;
                int available = HabitatLogisticsNetwork.countAvailableMatching(level, owner, input);
                if (available >= input.getCount()) continue;
                if (!craftIngredientForMachine(level, owner, input, input.getCount(), active, depth + 1)) return;
            }
            for (ItemStack input : inputs) {
                if (HabitatLogisticsNetwork.countAvailableMatching(level, owner, input) < input.getCount()) return;
            }
            external.request(output, 1);
        } finally {
            active.remove(output.getItem());
        }
    }

    /**
     * Overloads default to normal stock and no subcraft reporting.
     */
    private static boolean craftIngredientForMachine(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack ingredient, int need, Set<Item> active, int depth) {
        return craftIngredientForMachine(level, owner, ingredient, need, active, depth, false);
    }

    private static boolean craftIngredientForMachine(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack ingredient, int need, Set<Item> active, int depth, boolean useProtected) {
        return craftIngredientForMachine(level, owner, ingredient, need, active, depth, useProtected,
                ignored -> {});
    }

    /**
     * Makes storage hold need of an ingredient by crafting only the missing part. It fails for
     * fluid-backed or empty items, items already in active, and at the depth limit. It succeeds
     * without crafting when enough is already there. When the plan waits on a different machine
     * product, that machine is asked to produce it and this call still fails. After a commit, each
     * crafted total is passed to subcraftSink.
     */
    private static boolean craftIngredientForMachine(ServerLevel level, HabitatControllerBlockEntity owner,
            ItemStack ingredient, int need, Set<Item> active, int depth, boolean useProtected,
            Consumer<ItemStack> subcraftSink) {
        if (depth >= MAX_DEPTH || active.contains(ingredient.getItem())
                || HabitatStoredFluids.isFluidIngredient(ingredient) || ingredient.isEmpty()) {
            return false;
        }
        int available = useProtected
                ? HabitatLogisticsNetwork.countForConfirmedCraft(level, owner, ingredient)
                : HabitatLogisticsNetwork.countAvailableMatching(level, owner, ingredient);
        if (available >= need) {
            return true;
        }
        // Example: need 8 with 3 available gives missing 5. The plan must bring the ledger to 8,
        // and 5 are taken back out so commit inserts them as the primary stack; any extra crafted
        // copies go in with the byproducts.
        int missing = need - available;
        ItemStack requested = ingredient.copyWithCount(missing);
        if (!HabitatLogisticsNetwork.insertAny(level, owner, requested, true).isEmpty()) {
            return false;
        }
        Ledger state = snapshot(level, owner, useProtected);
        Planner planner = new Planner(level, owner);
        if (!planner.ensure(state, ingredient, need, 0, new HashSet<>()) || !state.take(ingredient, missing)) {
            if (!planner.machineWait.isEmpty()
                    && !ItemStack.isSameItemSameComponents(planner.machineWait, ingredient)) {
                requestMachineProduct(level, owner, planner.machineWait, active, depth + 1);
            }
            return false;
        }
        if (!commit(level, owner, state, requested)) {
            return false;
        }
        for (Stock stock : state.produced) {
            if (stock.count > 0) {
                subcraftSink.accept(stock.sample.copyWithCount(stock.count));
            }
        }
        return true;
    }

    /**
     * Returns extracted stacks to the first core slots that accept them, core by core, and drops
     * whatever is left at the controller's position so no item is lost.
     */
    private static void refundItems(ServerLevel level, HabitatControllerBlockEntity owner, List<ItemStack> extracted) {
        for (ItemStack stack : extracted) {
            ItemStack remaining = stack.copy();
            for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, owner)) {
                for (int slot = 0; slot < core.getActiveSlotCount() && !remaining.isEmpty(); slot++) {
                    remaining = core.getStorage().insertItem(slot, remaining, false);
                }
                if (remaining.isEmpty()) break;
            }
            if (!remaining.isEmpty()) {
                Block.popResource(level, owner.getBlockPos(), remaining);
            }
        }
    }

    /**
     * Applies a planned ledger to real storage in two phases. First, without changing anything, it
     * checks that primary fits, that the water and other fluids spent are available, and that each
     * used base stock can be extracted in full. Then it extracts items, draws fluids, inserts
     * primary and inserts every remaining made stock. A short extraction or fluid draw refunds the
     * items taken so far and fails. Overflow on insertion is dropped at the controller.
     */
    private static boolean commit(ServerLevel level, HabitatControllerBlockEntity owner, Ledger state, ItemStack primary) {
        if (!HabitatLogisticsNetwork.insertAny(level, owner, primary, true).isEmpty()) {
            return false;
        }
        if (HabitatStoredFluids.available(level, owner, new FluidStack(Fluids.WATER, state.spent),
                state.useReserved) < state.spent) {
            return false;
        }
        for (FluidStack fluid : state.spentOtherFluids) {
            if (HabitatStoredFluids.available(level, owner, fluid, state.useReserved) < fluid.getAmount()) return false;
        }
        for (Stock stock : state.base) {
            if (stock.used <= 0) {
                continue;
            }
            // Uses the confirmed-craft extraction when the plan was allowed reserved stock,
            // matching how the snapshot counted it.
            ItemStack simulated = state.useReserved
                    ? HabitatLogisticsNetwork.extractForConfirmedCraft(level, owner, stock.sample, stock.used, true)
                    : HabitatLogisticsNetwork.extractMatchingTotal(level, owner, stock.sample, stock.used, true);
            // Exactly used items must be extractable; any difference fails before anything is
            // removed.
            if (simulated.getCount() != stock.used) {
                return false;
            }
        }
        List<ItemStack> extracted = new ArrayList<>();
        for (Stock stock : state.base) {
            if (stock.used <= 0) {
                continue;
            }
            ItemStack removed = state.useReserved
                    ? HabitatLogisticsNetwork.extractForConfirmedCraft(level, owner, stock.sample, stock.used, false)
                    : HabitatLogisticsNetwork.extractMatchingTotal(level, owner, stock.sample, stock.used, false);
            if (removed.getCount() != stock.used) {
                if (!removed.isEmpty()) {
                    extracted.add(removed);
                }
                refundItems(level, owner, extracted);
                return false;
            }
            extracted.add(removed);
        }
        if (state.spent > 0
                && HabitatStoredFluids.draw(level, owner, new FluidStack(Fluids.WATER, state.spent), false,
                        state.useReserved) != state.spent) {
            refundItems(level, owner, extracted);
            return false;
        }
        for (FluidStack fluid : state.spentOtherFluids) {
            if (HabitatStoredFluids.draw(level, owner, fluid, false, state.useReserved) != fluid.getAmount()) {
                refundItems(level, owner, extracted);
                return false;
            }
        }
        ItemStack leftover = HabitatLogisticsNetwork.insertAny(level, owner, primary, false);
        if (!leftover.isEmpty()) {
            Block.popResource(level, owner.getBlockPos(), leftover);
        }
        for (Stock stock : state.made) {
            int remaining = stock.count;
            // Made stock is inserted in stack-sized chunks: 150 items with a maximum stack of 64
            // go in as 64, 64 and 22.
            while (remaining > 0) {
                ItemStack chunk = stock.sample.copyWithCount(Math.min(stock.sample.getMaxStackSize(), remaining));
                ItemStack blocked = HabitatLogisticsNetwork.insertAny(level, owner, chunk, false);
                if (!blocked.isEmpty()) {
                    Block.popResource(level, owner.getBlockPos(), blocked);
                }
                remaining -= chunk.getCount();
            }
        }
        return true;
    }
}
