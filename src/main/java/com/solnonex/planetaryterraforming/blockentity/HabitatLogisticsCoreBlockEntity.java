/*
 * Holds a habitat logistics core's tiered item storage and runs at most one autocrafting job at a
 * time against the habitat network. A job is either a saved 3×3 crafting pattern, crafted one
 * batch per second in the server tick, or a machine or interface product. A machine or interface
 * job is dispatched under a random ticket and credited only when a delivery arrives carrying that
 * ticket. Both scheduling methods need the crafting upgrade and no running job; tick then drives
 * progress while a controller with logistics modules is reachable, and finishAutoCraft keeps the
 * target and requested quantity for the summary. Status text set through reportAutoIssue is mapped
 * to numeric codes for display, and tiers, patterns, items and job state all persist through NBT.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatLogisticsCoreBlock;
import com.solnonex.planetaryterraforming.habitat.HabitatAutocrafting;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class HabitatLogisticsCoreBlockEntity extends BlockEntity {
    /**
     * A recipe id with its nine grid cells as passed to CraftingInput.of(3, 3, ...); the save and
     * import paths store each cell as a one-item copy or EMPTY, and samePattern compares cells by
     * item and components, ignoring counts.
     */
    public record SavedCraftingPattern(ResourceLocation recipeId, List<ItemStack> grid) {}

    /** One visible step in the controller's autocraft summary. */
        public record CompletedStep(ItemStack item, int count, boolean received) {}

    public static final int SLOTS_PER_TIER = 54;
    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 6;
    public static final int MAX_STACK_TIER = 5;
    public static final int SLOT_COUNT = SLOTS_PER_TIER;
    /**
     * The handler is always sized for the top tier, 54 × 6 = 324 slots; raising the tier only
     * changes how many of them count as active.
     */
    public static final int MAX_SLOT_COUNT = SLOTS_PER_TIER * MAX_TIER;
    private int storageTier = MIN_TIER;
    /**
     * Starts at 0, which gives plain 64-item slots; each amplifier tier doubles the slot limit.
     */
    private int stackTier;
    /** One bit per storage tier that was installed through the legacy cargo rack path. */
    private int legacyRackMask;

    /**
     * Summary history for the current or last job: consecutive entries for the same item and
     * direction merge, and the oldest entry is dropped once MAX_AUTO_HISTORY entries exist.
     */
    private final List<CompletedStep> autoCompleted = new ArrayList<>();

    private static final int MAX_AUTO_HISTORY = 128;
    private boolean craftingUpgradeInstalled;
    private ResourceLocation autoRecipe;
    private int autoRemaining;

    public List<CompletedStep> autoCompleted() {
        // Returns an unmodifiable snapshot, so callers cannot add or remove history entries.
        return List.copyOf(autoCompleted);
    }

    public boolean hasAutoSummary() {
        // Stays true after a job ends while history remains, because cancelAutoCraft does not
        // clear autoCompleted; only a new schedule or a load replaces it.
        return autoRemaining > 0 || !autoCompleted.isEmpty();
    }

    private void recordCompletedStep(ItemStack item, int count, boolean received) {
        // Empty stacks and non-positive counts are ignored, so no zero-count entries reach the
        // summary.
        if (item.isEmpty() || count <= 0) return;
        if (!autoCompleted.isEmpty()) {
            int lastIndex = autoCompleted.size() - 1;
            CompletedStep last = autoCompleted.get(lastIndex);
            // Merge with the previous entry when it is the same item in the same direction.
            if (last.received() == received && ItemStack.isSameItemSameComponents(last.item(), item)) {
                // Example: recording 2 planks and then 4 more planks in the same direction leaves
                // one entry with count 6, while planks, sticks, planks leaves three entries.
                autoCompleted.set(lastIndex, new CompletedStep(last.item(), last.count() + count, received));
                setChanged();
                return;
            }
        }
        // The cap is checked before appending, so the list never grows past 128 through this
        // method.
        if (autoCompleted.size() == MAX_AUTO_HISTORY) autoCompleted.remove(0);
        // The stored stack is a one-item copy and the amount lives in count, so later changes to
        // the caller's stack do not reach the history.
        autoCompleted.add(new CompletedStep(item.copyWithCount(1), count, received));
        setChanged();
    }

    /**
     * Empty whenever the active job is a crafting-pattern job or no job is running; tick uses this
     * to choose the machine branch.
     */
    private ItemStack autoMachineProduct = ItemStack.EMPTY;
    private int autoMachineSource;
    private int autoMachineObserved;
    private boolean autoMachineStarted;
    /** Live machine-job ticket; null for machine jobs saved without one. */
    private UUID autoMachineTicket;
    /** Whether the current batch has been handed to a machine. */
    private boolean autoMachineDispatched;
    /** Machine assigned to the dispatched batch; the core waits if it is no longer there. */
    private BlockPos autoMachineProducer;
    /** Whether this job may draw from protected stock. */
    private boolean autoUseReserved;
    /** Requested quantity of the current or last finished job. */
    private int autoInitial;
    /** Product of the current or last finished job. */
    private ItemStack autoTarget = ItemStack.EMPTY;
    /** Item the job is currently working on or blocked by. */
    private ItemStack autoCurrent = ItemStack.EMPTY;
    /** Up to three steps that follow the current one. */
    private final List<ItemStack> autoUpcoming = new ArrayList<>();

    /** Requested quantity of the current or last finished job. */
    public int autoInitial() {
        return autoInitial;
    }

    /** Returns 0 for passive crafting, 2 for machine chains, or 3 for an interface. */
    public int autoMachineSource() {
        return autoMachineSource;
    }

    /** Product the current job is making. */
    public ItemStack autoTarget() {
        // Returns a copy so callers cannot change the stored target.
        return autoTarget.copy();
    }

    public ResourceLocation autoRecipeId() {
        // Null for machine or interface jobs and when no job is running.
        return autoRecipe;
    }

    /** Immutable fixed 3×3 pattern supplied on insertion, empty cells included. */
    public List<ItemStack> autoPattern() {
        // Empty outside a crafting-pattern job, since cancelAutoCraft and scheduleMachineProduct
        // clear it.
        return List.copyOf(autoGrid);
    }

    public ItemStack autoMachineProduct() {
        return autoMachineProduct.copy();
    }

    /** Whether the current job may use protected stock. */
    public boolean autoUsesReserved() {
        return autoUseReserved;
    }

    /**
     * Records an intermediate craft reported under the current machine ticket; the final
     * product itself is credited through {@link #recordMachineDelivery}.
     */
    public void recordDirectSubcraft(UUID ticket, int source, ItemStack crafted) {
        // Reports under a stale ticket, a wrong source or after the job ended are dropped.
        if (crafted.isEmpty() || !acceptsMachineTicket(ticket, source)) {
            return;
        }
        // The final product is left to recordMachineDelivery, which credits it as received;
        // recording it here too would count it twice.
        if (ItemStack.isSameItemSameComponents(autoTarget, crafted)) {
            return;
        }
        // Recorded with received false, marking an intermediate step rather than delivered output.
        recordCompletedStep(crafted, crafted.getCount(), false);
    }

    /** Logical executor slot currently feeding or waiting on the active machine job. */
    public ItemStack autoCurrent() {
        return autoCurrent.copy();
    }

    /** Next steps after the current one, at most three. */
    public List<ItemStack> autoUpcoming() {
        return List.copyOf(autoUpcoming);
    }

    /**
     * Maps the current issue text to a stable status code: 0 no job, 1 no issue,
     * 2 waiting on machine output, 3 waiting for inputs, 4 missing ingredients,
     * 5 storage full, 6 protected stock, 7 power, 8 output interface, 9 machine
     * availability, 10 logistics connection, 11 recipe/pattern, 12 saved job,
     * 13 other waiting, 14 other, 15 storage full or protected, 16 machine chunk
     * unloaded, 17 machine missing or replaced.
     */
        public int autoDiagnostic() {
        // With no remaining quantity the code is 0 whatever issue text is still stored.
        if (autoRemaining <= 0) return 0;
        String issue = autoIssue;
        if (issue.isEmpty()) return 1;
        // The specific prefixes come before the broad contains checks because those would also
        // match: "Storage full or protected" contains "full" and would give 5 instead of 15
        // without its own earlier check, and "Waiting for assigned machine output" would fall into
        // the "Waiting for " catch-all 13.
        if (issue.startsWith("Waiting for assigned machine chunk")) return 16;
        if (issue.startsWith("Assigned machine missing or replaced")) return 17;
        if (issue.startsWith("Waiting for assigned machine output")) return 2;
        if (issue.startsWith("Waiting for available ingredients or an idle")
                || issue.startsWith("Waiting for machine inputs or an idle")) return 3;
        if (issue.startsWith("Missing ingredients")) return 4;
        if (issue.startsWith("Storage full or protected")) return 15;
        if (issue.contains("full")) return 5;
        if (issue.contains("protected")) return 6;
        if (issue.contains("needs FE")) return 7;
        if (issue.contains("needs exactly one loaded, powered Output interface")) return 8;
        if (issue.startsWith("Machine/")
                || issue.contains(" in a Workshop")
                || issue.startsWith("Waiting for a connected processing machine")
                || issue.startsWith("Waiting for a connected processing interface")) return 9;
        if (issue.startsWith("Waiting for habitat logistics connection")) return 10;
        if (issue.contains("recipe")
                || issue.contains("pattern")
                || issue.contains("result changed")
                || issue.startsWith("Crafting result")
                || issue.startsWith("Invalid crafting")) return 11;
        // Reached by the "Old machine job" and "Invalid saved crafting job" lines that tick
        // reports; neither contains "recipe" or "pattern", so the check before does not catch
        // them.
        if (issue.startsWith("Old machine job") || issue.startsWith("Invalid saved")) return 12;
        if (issue.startsWith("Waiting for ")) return 13;
        return 14;
    }

    /**
     * Coarse phase derived from {@link #autoDiagnostic()}: 0 idle, 1 running, 2 waiting,
     * 3 waiting on machines or the connection, 4 storage/protection pressure, 5 stopped.
     */
        public int autoPhase() {
        // Codes not named here fall to 5: for example "Missing ingredients" gives diagnostic 4,
        // which no case lists, so the phase is stopped, as are recipe problems (11), saved-job
        // problems (12) and other issues (14).
        return switch (autoDiagnostic()) {
            case 0 -> 0;
            case 1 -> 1;
            case 2, 3, 13 -> 2;
            case 5, 6, 15 -> 4;
            case 7, 8, 9, 10, 16, 17 -> 3;
            default -> 5;
        };
    }

    private void updateAutoSteps(HabitatAutocrafting.PlanProgress progress) {
        // The blocked item is shown as current while the plan waits on it; otherwise the job's
        // target is.
        ItemStack current = progress.blockedItem().isEmpty() ? autoTarget : progress.blockedItem();
        if (current.isEmpty()) current = autoTarget;
        List<ItemStack> next = new ArrayList<>(3);
        // Keeps at most three following steps, skipping empty stacks and any that equal the
        // current item, each cut to one item for display.
        for (ItemStack step : progress.afterBlocked()) {
            if (next.size() >= 3) break;
            if (!step.isEmpty() && !ItemStack.isSameItemSameComponents(step, current)) {
                next.add(step.copyWithCount(1));
            }
        }
        // Comparison is by item and components only, so count changes alone never mark the entity
        // changed; setChanged runs only when the displayed items or their number differ.
        boolean changed = !ItemStack.isSameItemSameComponents(autoCurrent, current)
                || autoUpcoming.size() != next.size();
        for (int i = 0; !changed && i < next.size(); i++) {
            if (!ItemStack.isSameItemSameComponents(autoUpcoming.get(i), next.get(i))) {
                changed = true;
            }
        }
        if (!changed) return;
        autoCurrent = current.copyWithCount(1);
        autoUpcoming.clear();
        autoUpcoming.addAll(next);
        setChanged();
    }

    private String autoIssue = "";

    public String autoIssue() {
        return autoIssue;
    }

    /**
     * Stores the current issue line. A new issue starting with "Missing" is also sent to
     * players within 64 blocks.
     */
    public void reportAutoIssue(String issue) {
        // Null is treated as clearing the issue.
        if (issue == null) issue = "";
        // tick reports the same text every second; returning here keeps the chat message from
        // repeating and avoids marking the entity changed each time.
        if (issue.equals(autoIssue)) return;
        autoIssue = issue;
        // Only issues starting with "Missing" reach players, and only on the server; because equal
        // text returns early, each player in range sees it once per change.
        if (!issue.isEmpty() && issue.startsWith("Missing") && level instanceof ServerLevel sl) {
            for (ServerPlayer player : sl.players()) {
                // The distance is measured from the block centre and compared squared, against 64
                // × 64 = 4096.
                if (player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                        worldPosition.getZ() + 0.5) <= 64.0 * 64.0) {
                    player.displayClientMessage(
                            Component.literal("Autocrafting: " + issue), false);
                }
            }
        }
        setChanged();
    }

    public static final int MAX_SAVED_CRAFTING_PATTERNS = 128;
    private final List<SavedCraftingPattern> savedCraftingPatterns = new ArrayList<>();

    public List<SavedCraftingPattern> getSavedCraftingPatterns() {
        return List.copyOf(savedCraftingPatterns);
    }

    public boolean hasActiveAutoCraftJob() {
        return autoRemaining > 0;
    }

    private static boolean samePattern(SavedCraftingPattern left, SavedCraftingPattern right) {
        // Both grids must have exactly nine cells and the same recipe id; counts in the cells are
        // ignored.
        if (!left.recipeId().equals(right.recipeId()) || left.grid().size() != 9 || right.grid().size() != 9) return false;
        for (int i = 0; i < 9; i++) {
            if (!ItemStack.isSameItemSameComponents(left.grid().get(i), right.grid().get(i))) return false;
        }
        return true;
    }

    /** Checks that every incoming pattern is valid and that the new ones all fit. */
    public boolean canImportCraftingPatterns(List<SavedCraftingPattern> incoming) {
        // Works on a preview copy, so duplicates within the incoming list collapse too and only
        // distinct new patterns count toward the cap; example: with 127 saved, incoming [A, A]
        // passes because the second A matches the first, while [A, B] fails at B.
        List<SavedCraftingPattern> preview = new ArrayList<>(savedCraftingPatterns);
        for (SavedCraftingPattern pattern : incoming) {
            // One malformed entry rejects the whole import.
            if (pattern == null || pattern.grid() == null || pattern.grid().size() != 9) return false;
            if (preview.stream().anyMatch(existing -> samePattern(existing, pattern))) continue;
            if (preview.size() >= MAX_SAVED_CRAFTING_PATTERNS) return false;
            preview.add(pattern);
        }
        return true;
    }

    /** Merges incoming patterns, skipping duplicates; imports nothing if they don't all fit. */
    public boolean importCraftingPatterns(List<SavedCraftingPattern> incoming) {
        if (!canImportCraftingPatterns(incoming)) return false;
        boolean changed = false;
        for (SavedCraftingPattern pattern : incoming) {
            // Duplicates are checked against the growing live list, the same way the preview was
            // built, so the result matches what canImportCraftingPatterns predicted.
            if (savedCraftingPatterns.stream().anyMatch(existing -> samePattern(existing, pattern))) continue;
            List<ItemStack> grid = new ArrayList<>(9);
            // Cells are normalised to one-item copies so stored patterns never carry counts.
            for (ItemStack stack : pattern.grid()) grid.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
            savedCraftingPatterns.add(new SavedCraftingPattern(pattern.recipeId(), List.copyOf(grid)));
            changed = true;
        }
        if (changed) setChanged();
        // Returns true even when every incoming pattern was already saved.
        return true;
    }

    public boolean saveCraftingPattern(ResourceLocation recipeId, List<ItemStack> grid) {
        // Unlike importCraftingPatterns, saving a single pattern needs the crafting upgrade.
        if (!craftingUpgradeInstalled || recipeId == null || grid == null || grid.size() != 9) return false;
        List<ItemStack> snapshot = new ArrayList<>(9);
        for (ItemStack stack : grid) snapshot.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        for (SavedCraftingPattern existing : savedCraftingPatterns) {
            if (!existing.recipeId().equals(recipeId)) continue;
            boolean same = true;
            for (int i = 0; i < 9; i++) {
                if (!ItemStack.isSameItemSameComponents(existing.grid().get(i), snapshot.get(i))) {
                    same = false;
                    break;
                }
            }
            // An identical pattern already saved counts as success without adding a second copy.
            if (same) return true;
        }
        // Reached only for a new pattern, so a full list still accepts re-saving an existing one.
        if (savedCraftingPatterns.size() >= MAX_SAVED_CRAFTING_PATTERNS) return false;
        savedCraftingPatterns.add(new SavedCraftingPattern(recipeId, List.copyOf(snapshot)));
        setChanged();
        return true;
    }

    /** Removes only the deliberately previewed entry, preventing stale client indices. */
    public boolean removeCraftingPattern(int index, ResourceLocation recipeId, List<ItemStack> grid) {
        // The entry at index must still carry the same recipe and nine cells; if another removal
        // has shifted the list, the entry now at that index differs and nothing is removed.
        if (index < 0 || index >= savedCraftingPatterns.size() || recipeId == null) return false;
        if (!savedCraftingPatterns.get(index).recipeId().equals(recipeId)) return false;
        if (grid == null || grid.size() != 9) return false;
        List<ItemStack> current = savedCraftingPatterns.get(index).grid();
        for (int i = 0; i < 9; i++) {
            if (!ItemStack.isSameItemSameComponents(current.get(i), grid.get(i))) return false;
        }
        savedCraftingPatterns.remove(index);
        setChanged();
        return true;
    }
    private final List<ItemStack> autoGrid = new ArrayList<>();

    public int autoRemaining() {
        return autoRemaining;
    }

    /**
     * Leaves completed-step history, saved patterns and stored items untouched; loadAdditional
     * also calls this to reset job fields before reading them back.
     */
    public void cancelAutoCraft() {
        // Clear the whole job state, not just the quantity, so nothing carries into the next job.
        autoRemaining = 0;
        autoRecipe = null;
        autoGrid.clear();
        autoUseReserved = false;
        autoMachineProduct = ItemStack.EMPTY;
        autoMachineObserved = 0;
        autoMachineStarted = false;
        autoMachineSource = 0;
        autoMachineTicket = null;
        autoMachineDispatched = false;
        autoMachineProducer = null;
        autoInitial = 0;
        autoTarget = ItemStack.EMPTY;
        autoCurrent = ItemStack.EMPTY;
        autoUpcoming.clear();
        reportAutoIssue("");
        setChanged();
    }

    /** Ends the job but keeps its target and requested quantity for the summary. */
    private void finishAutoCraft() {
        // Taken before cancelAutoCraft, which resets both; example: a 16-item job that finishes
        // keeps autoInitial 16 with autoRemaining 0, which saveAdditional writes as a finished
        // summary.
        ItemStack target = autoTarget.copy();
        int requested = autoInitial;
        cancelAutoCraft();
        autoTarget = target;
        autoInitial = requested;
        setChanged();
    }

    /** Schedules a machine job that may not use protected stock. */
    public boolean scheduleMachineProduct(ServerLevel level, HabitatControllerBlockEntity controller,
            ItemStack product, int requested, int source) {
        return scheduleMachineProduct(level, controller, product, requested, source, false);
    }

    /** Schedules 1 to 64 of a machine (source 2) or interface (source 3) product. */
    public boolean scheduleMachineProduct(ServerLevel level, HabitatControllerBlockEntity controller,
            ItemStack product, int requested, int source, boolean useReserved) {
        // Rejects unless the upgrade is installed, no job runs, the product is non-empty, the
        // quantity is 1 to 64, and the source is 2 with a producer present or 3 with a matching
        // interface present; any other source fails.
        if (!craftingUpgradeInstalled || autoRemaining > 0 || product.isEmpty()
                || requested < 1 || requested > 64
                || source == 2
                    && !WorkshopMachineBlockEntity.hasProducer(level, controller, product)
                || source == 3
                    && !WorkshopMachineInterfaceBlockEntity.hasMatchingInterface(
                        level, controller, product)
                || source != 2
                    && source != 3) {
            return false;
        }
        autoRecipe = null;
        autoGrid.clear();
        autoMachineProduct = product.copyWithCount(1);
        autoMachineSource = source;
        autoUseReserved = useReserved;
        autoMachineObserved = 0;
        autoMachineStarted = false;
        // Each job gets a fresh random ticket, so deliveries and subcraft reports made under an
        // earlier job's ticket fail acceptsMachineTicket.
        autoMachineTicket = UUID.randomUUID();
        autoMachineDispatched = false;
        autoMachineProducer = null;
        // Starting a job clears the previous job's history.
        autoCompleted.clear();
        autoRemaining = requested;
        autoInitial = requested;
        autoTarget = product.copyWithCount(1);
        autoCurrent = autoTarget.copy();
        autoUpcoming.clear();
        reportAutoIssue("");
        setChanged();
        return true;
    }

    public boolean acceptsMachineTicket(UUID ticket, int source) {
        // A null ticket never matches, and a ticket stops matching once the job ends or is
        // cancelled, since autoRemaining drops to 0 and the product is cleared.
        return ticket != null && ticket.equals(autoMachineTicket)
                && autoRemaining > 0
                && (autoMachineSource == source)
                && !autoMachineProduct.isEmpty();
    }

    /** Protected stock is available only to the current job's ticket, and only if the job allows it. */
    public boolean allowsProtectedForTicket(UUID ticket, int source) {
        return autoUseReserved && acceptsMachineTicket(ticket, source);
    }

    /** Remembers the machine chosen for the current machine/interface job. */
    public void trackMachineProducer(UUID ticket, int source, BlockPos producer) {
        if (producer == null || !acceptsMachineTicket(ticket, source)) return;
        // Stored as an immutable position; while the batch is dispatched, tick checks that the
        // block entity here still holds the ticket.
        autoMachineProducer = producer.immutable();
        setChanged();
    }

    /** Adds only endpoint-confirmed production from the one currently accepted job. */
    public void recordMachineDelivery(UUID ticket, int source, ItemStack delivered) {
        // Same checks as acceptsMachineTicket, plus the delivered stack must match the product by
        // item and components.
        if (ticket == null || !ticket.equals(autoMachineTicket) || autoRemaining <= 0
                || autoMachineSource != source || delivered.isEmpty()
                || !ItemStack.isSameItemSameComponents(autoMachineProduct, delivered)) {
            return;
        }
        // Credit is capped at what remains: with 5 remaining, a delivery of 8 credits 5 and
        // finishes the job.
        int credited = Math.min(autoRemaining, delivered.getCount());
        autoRemaining -= credited;
        recordCompletedStep(delivered, credited, true);
        // Any progress clears the waiting text.
        reportAutoIssue("");
        setChanged();
        if (autoRemaining == 0) finishAutoCraft();
    }

    /** Marks the current batch as no longer dispatched so it can be sent again. */
    public void releaseMachineBatch(UUID ticket) {
        if (ticket == null || !ticket.equals(autoMachineTicket) || autoRemaining <= 0) return;
        // The next one-second tick then tries to dispatch the batch again.
        autoMachineDispatched = false;
        autoMachineProducer = null;
        setChanged();
    }

    /** Schedules 1 to 64 batches of a 3×3 crafting pattern without protected stock. */
    public boolean scheduleAutoCraft(ResourceLocation recipeId, List<ItemStack> grid, int quantity) {
        return scheduleAutoCraft(recipeId, grid, quantity, false);
    }

    /** Schedules a crafting job; useReserved lets it draw from protected stock. */
    public boolean scheduleAutoCraft(ResourceLocation recipeId, List<ItemStack> grid, int quantity,
            boolean useReserved) {
        // Here quantity counts batches: tick lowers autoRemaining by one per committed batch,
        // whatever the recipe's output count.
        if (!craftingUpgradeInstalled || autoRemaining > 0 || recipeId == null || grid == null
                || grid.size() != 9 || quantity < 1 || quantity > 64) {
            return false;
        }
        autoCompleted.clear();
        autoRecipe = recipeId;
        autoRemaining = quantity;
        autoGrid.clear();
        autoUseReserved = useReserved;
        autoInitial = quantity;
        autoMachineProduct = ItemStack.EMPTY;
        autoMachineSource = 0;
        autoMachineTicket = null;
        autoMachineDispatched = false;
        autoMachineProducer = null;
        autoMachineStarted = false;
        reportAutoIssue("");
        // Cells are stored as one-item copies, so stored counts never affect matching.
        for (ItemStack stack : grid) autoGrid.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        autoTarget = ItemStack.EMPTY;
        // The target is assembled only on a server level; otherwise it stays empty and tick fills
        // it from the first assembled result.
        if (level instanceof ServerLevel sl) {
            RecipeHolder<?> holder = sl.getRecipeManager().byKey(recipeId).orElse(null);
            if (holder != null && holder.value() instanceof CraftingRecipe recipe) {
                ItemStack result = recipe.assemble(CraftingInput.of(3, 3, autoGrid), sl.registryAccess());
                if (!result.isEmpty()) autoTarget = result.copyWithCount(1);
            }
        }
        autoCurrent = autoTarget.copy();
        autoUpcoming.clear();
        setChanged();
        return true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, HabitatLogisticsCoreBlockEntity core) {
        if (level instanceof ServerLevel sl) {
            // Runs every server tick so the LIT state follows whether a job is active.
            syncVisualState(level, pos, state, core.autoRemaining > 0);
            // Job work runs only on game ticks divisible by 20, once a second at the normal tick
            // rate.
            if (core.autoRemaining <= 0 || !core.craftingUpgradeInstalled
                    || sl.getGameTime() % 20L != 0L) return;
            HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime
                    .findControllerForNetworkPosition(sl, pos);
            // The connection is checked again every second; a disconnect pauses the job.
            if (controller == null || controller.getInstalledLogisticsModuleCount() <= 0) {
                core.reportAutoIssue("Waiting for habitat logistics connection");
                return;
            }
            if (!core.autoMachineProduct.isEmpty()) {
                ItemStack machineProduct = core.autoMachineProduct;
                // Machine jobs loaded without a saved ticket cannot be matched to deliveries, so
                // they stay blocked until cancelled.
                if (core.autoMachineTicket == null) {
                    core.reportAutoIssue("Old machine job: cancel and requeue; any in-flight output stays in storage");
                    return;
                }
                // A dispatched batch must still be held by its assigned machine.
                    if (core.autoMachineDispatched && core.autoMachineProducer != null) {
                    BlockPos producerPos = core.autoMachineProducer;
                        if (!sl.hasChunkAt(producerPos)) {
                            // Wait rather than judge a machine whose chunk is not loaded.
                            core.reportAutoIssue("Waiting for assigned machine chunk to load");
                            return;
                        }
                        BlockEntity blockEntity = sl.getBlockEntity(producerPos);
                            // && binds tighter than ||, so this reads as (source 2 and the machine
                            // holds this core's ticket) or (source 3 and the interface holds it).
                            boolean stillAssigned = core.autoMachineSource == 2
                                && blockEntity instanceof WorkshopMachineBlockEntity machine
                                && machine.hasDirectJobTicket(core.getBlockPos(), core.autoMachineTicket)
                                || core.autoMachineSource == 3
                                && blockEntity instanceof WorkshopMachineInterfaceBlockEntity routedEndpoint
                                && routedEndpoint.hasDirectJobTicket(core.getBlockPos(), core.autoMachineTicket);
                        if (!stillAssigned) {
                            // Products or unknown foreign contents may already be physically
                            // in this storage. Never treat that state as credited progress.
                            core.reportAutoIssue("Assigned machine missing or replaced: "
                                    + "inspect its physical inventory, then cancel and requeue");
                            return;
                        }
                    }
                    // The producer may have been removed since scheduling; don't dispatch without one.
                        if (core.autoMachineSource == 2
                            && !WorkshopMachineBlockEntity.hasProducer(
                                sl, controller, machineProduct)
                            || core.autoMachineSource == 3
                            && !WorkshopMachineInterfaceBlockEntity.hasMatchingInterface(
                                sl, controller, machineProduct)) {
                            String availability = core.autoMachineSource == 3
                                    ? WorkshopMachineInterfaceBlockEntity.unavailableLine(
                                        sl, controller, machineProduct)
                                    : WorkshopMachineBlockEntity.missingProducer(
                                        sl, controller, machineProduct);
                            // When the helper gives no explanation, a generic waiting line naming
                            // the product is used instead.
                            core.reportAutoIssue(availability.isEmpty()
                                    ? (core.autoMachineSource == 3
                                        ? "Waiting for a connected processing interface for "
                                        : "Waiting for a connected processing machine for ")
                                        + machineProduct.getHoverName().getString()
                                    : availability);
                            return;
                        }
                    if (!core.autoMachineDispatched) {
                        // A non-empty remainder from insertAny for one product makes the job wait
                        // with a storage-full issue instead of dispatching.
                        if (!HabitatLogisticsNetwork.insertAny(sl, controller,
                                machineProduct, true).isEmpty()) {
                            core.reportAutoIssue("Shared storage is full");
                            return;
                        }
                        if (HabitatAutocrafting.requestVisibleMachineProduct(sl, controller,
                                machineProduct, core.autoMachineSource, core.getBlockPos(),
                                core.autoMachineTicket)) {
                            // Set only when the request succeeds; otherwise dispatch is retried on
                            // the next one-second tick.
                            core.autoMachineDispatched = true;
                            core.setChanged();
                        }
                    }
                    // Repeating this text every second costs little because reportAutoIssue
                    // returns early on equal text.
                    core.reportAutoIssue(core.autoMachineDispatched
                            ? "Waiting for assigned machine output: "
                                + machineProduct.getHoverName().getString()
                            : "Waiting for machine inputs or an idle processor: "
                                + machineProduct.getHoverName().getString());
                return;
            }
            // A crafting job needs its recipe id and nine cells; a job without them waits until
            // cancelled.
            if (core.autoRecipe == null || core.autoGrid.size() != 9) {
                core.reportAutoIssue("Invalid saved crafting job: cancel and requeue");
                return;
            }
            // The recipe is looked up by id on every batch, so changes made after scheduling are
            // noticed here.
            RecipeHolder<?> holder = sl.getRecipeManager().byKey(core.autoRecipe).orElse(null);
            if (!(holder != null && holder.value() instanceof CraftingRecipe)) {
                core.reportAutoIssue("Crafting recipe unavailable: cancel and requeue if the recipe changed");
                return;
            }
            @SuppressWarnings("unchecked")
            RecipeHolder<CraftingRecipe> crafting = (RecipeHolder<CraftingRecipe>) holder;
            CraftingInput current = CraftingInput.of(3, 3, core.autoGrid);
            // A grid that no longer matches keeps the job and its remaining count.
            if (!crafting.value().matches(current, sl)) {
                // Keep the job so the player can restore the recipe or cancel it.
                core.reportAutoIssue("Crafting pattern changed: cancel and requeue, or restore the recipe");
                return;
            }
            ItemStack result = crafting.value().assemble(current, sl.registryAccess());
            if (result.isEmpty()) {
                core.reportAutoIssue("Crafting result unavailable: cancel and requeue");
                return;
            }
            // A target fixed at scheduling must keep matching the assembled result by item and
            // components.
            if (!core.autoTarget.isEmpty()
                    && !ItemStack.isSameItemSameComponents(core.autoTarget, result)) {
                core.reportAutoIssue("Crafting result changed: cancel and requeue, or restore the recipe");
                return;
            }
            if (core.autoTarget.isEmpty()) {
                core.autoTarget = result.copyWithCount(1);
                core.setChanged();
            }
            // craftBatch reports issues through reportAutoIssue and passes progress to the
            // callback, which refreshes the displayed steps and records committed intermediate
            // steps other than the final result as not received.
            boolean committed = HabitatAutocrafting.craftBatch(sl, controller, crafting, core.autoGrid,
                            core::reportAutoIssue, progress -> {
                                core.updateAutoSteps(progress);
                                for (ItemStack step : progress.committedSteps()) {
                                    if (!ItemStack.isSameItemSameComponents(step, result)) {
                                        core.recordCompletedStep(step, step.getCount(), false);
                                    }
                                }
                            }, core.autoUseReserved);
            // An uncommitted batch leaves autoRemaining unchanged and is retried on the next
            // one-second tick.
            if (!committed) return;
            // The history records the result's own count while autoRemaining falls by one: a
            // recipe making 4 sticks adds 4 to the entry for one batch.
            core.recordCompletedStep(result, result.getCount(), true);
            core.autoRemaining--;
            core.setChanged();
            if (core.autoRemaining <= 0) core.finishAutoCraft();
        }
    }

    /** Whether this network can accept pattern/job crafting requests. */
    public boolean hasCraftingUpgrade() {
        return craftingUpgradeInstalled;
    }

    /** Installs crafting capability once; returns false if it is already installed. */
    public boolean installCraftingUpgrade() {
        // Once installed the upgrade stays; no code here removes it.
        if (craftingUpgradeInstalled) return false;
        craftingUpgradeInstalled = true;
        setChanged();
        return true;
    }

    private final ItemStackHandler storage = new ItemStackHandler(MAX_SLOT_COUNT) {
        @Override
        public int getSlotLimit(int slot) {
            // Example: at stack tier 3 each slot holds up to 64 << 3 = 512 items.
            return 64 << stackTier;
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            return getStackLimitFor(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Incremented on every change, so readers can spot changes by comparing revisions.
            storageRevision++;
            setChanged();
        }
    };

    private long storageRevision;

    public HabitatLogisticsCoreBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_LOGISTICS_CORE_BLOCK_ENTITY.get(), pos, state);
    }

    /** The core's full item storage; only the first {@link #getActiveSlotCount()} slots are active. */
    public ItemStackHandler getStorage() {
        return storage;
    }

    /** Counter incremented on every storage content change. */
    public long getStorageRevision() {
        return storageRevision;
    }

    /** Current storage tier, 1 to 6. */
    public int getStorageTier() {
        return storageTier;
    }

    /** Active slots: 54 per storage tier. */
    public int getActiveSlotCount() {
        return SLOTS_PER_TIER * storageTier;
    }

    public int getInstalledUpgradeCount() {
        // Counts storage tier steps only, so tier 4 gives 3; stack amplifiers are not included.
        return Math.max(0, storageTier - 1);
    }

    /** Whether the storage tier is still below the maximum. */
    public boolean canUpgradeStorage() {
        return storageTier < MAX_TIER;
    }

    /** Raises the tier through the legacy cargo rack path and marks that tier as legacy. */
    public boolean upgradeStorage() {
        if (!canUpgradeStorage()) return false;
        // Shift binds looser than subtraction, so this sets bit storageTier - 1 before the
        // increment; going from tier 2 to 3 sets bit 1 (value 2).
        legacyRackMask |= 1 << storageTier - 1;
        storageTier++;
        setChanged();
        return true;
    }

    /** Applies a tier card only if its tier matches the current one, so no tier can be skipped. */
    public boolean upgradeStorage(int materialTier) {
        // Example: at tier 2 only a tier-2 card applies, raising the core to tier 3; cards applied
        // this way leave the legacy bit unset.
        if (!canUpgradeStorage() || materialTier != storageTier) return false;
        storageTier++;
        setChanged();
        return true;
    }

    public int getStackTier() {
        return stackTier;
    }

    /** Applies one amplifier card per stack tier: x128, x256, x512, x1024, then x2048. */
    public boolean upgradeStack(int materialTier) {
        // Cards must be applied in order: stack tier 0 accepts only card 1, and no card beyond
        // tier 5 applies.
        if (materialTier != stackTier + 1 || materialTier > MAX_STACK_TIER) return false;
        stackTier = materialTier;
        setChanged();
        return true;
    }

    /** Stackable items get their vanilla limit times 2^tier, capped at 64 × 2^tier; unstackables stay at one. */
    public int getStackLimitFor(ItemStack stack) {
        // An empty stack gets the plain slot limit.
        if (stack.isEmpty()) return 64 << stackTier;
        int vanilla = stack.getMaxStackSize();
        // Examples at stack tier 2: a 64-stack item allows min(256, 256) = 256, an ender pearl
        // (16) allows min(256, 64) = 64, and a tool (1) stays at one.
        return vanilla <= 1 ? 1 : Math.min(64 << stackTier, vanilla << stackTier);
    }

    /** Items returned for every installed upgrade; legacy tiers return the old cargo rack. */
    public List<ItemStack> installedUpgradeRefunds() {
        List<ItemStack> refunds = new ArrayList<>();
        // One refund per storage step below the current tier; the step from tier t uses bit t - 1,
        // so tier 3 with mask 1 refunds a cargo rack for step 1 and the tier-2 item for step 2.
        for (int tier = 1; tier < storageTier; tier++) {
            boolean legacy = (legacyRackMask & 1 << tier - 1) != 0;
            refunds.add(new ItemStack(legacy
                    ? PlanetaryTerraforming.CARGO_RACK_UPGRADE.get()
                    : PlanetaryTerraforming.cargoRackUpgradeForTier(tier)));
        }
        // One amplifier refund for each stack tier from 1 up to the current one.
        for (int tier = 1; tier <= stackTier; tier++) {
            refunds.add(new ItemStack(PlanetaryTerraforming.stackUpgradeForTier(tier)));
        }
        return refunds;
    }

    public boolean isEmpty() {
        // Only active slots are checked, so items in slots beyond the current tier do not count
        // here.
        for (int slot = 0; slot < getActiveSlotCount(); slot++) {
            if (!storage.getStackInSlot(slot).isEmpty()) return false;
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // All 324 slots are written, whatever the current tier.
        tag.put("Items", storage.serializeNBT(provider));
        tag.putInt("StorageTier", storageTier);
        tag.putInt("StackTier", stackTier);
        tag.putInt("LegacyRackMask", legacyRackMask);
        tag.putBoolean("CraftingUpgradeInstalled", craftingUpgradeInstalled);
        ListTag savedPatterns = new ListTag();
        for (SavedCraftingPattern pattern : savedCraftingPatterns) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Recipe", pattern.recipeId().toString());
            ListTag gridTag = new ListTag();
            // Empty cells are written as empty compounds so the grid keeps nine positions and
            // loads back as EMPTY through parseOptional.
            for (ItemStack stack : pattern.grid()) gridTag.add(stack.isEmpty() ? new CompoundTag() : stack.save(provider));
            entry.put("Grid", gridTag);
            savedPatterns.add(entry);
        }
        tag.put("SavedCraftingPatterns", savedPatterns);
        tag.putInt("AutoRemaining", autoRemaining);
        tag.putBoolean("AutoUseReserved", autoUseReserved);
ListTag completedList = new ListTag();
        for (CompletedStep step : autoCompleted) {
            CompoundTag entry = new CompoundTag();
            entry.put("Item", step.item().save(provider));
            entry.putInt("Count", step.count());
            entry.putBoolean("Received", step.received());
            completedList.add(entry);
        }
        tag.put("AutoCompleted", completedList);
        // True only after finishAutoCraft, which leaves autoRemaining 0 while keeping the
        // requested quantity and target.
        boolean finishedAutoSummary = autoRemaining == 0 && autoInitial > 0 && !autoTarget.isEmpty();
        tag.putBoolean("AutoJobFinished", finishedAutoSummary);
        // Summary fields are written only while a job runs or a finished summary exists, so a
        // cancelled job leaves none.
        if (autoRemaining > 0 || finishedAutoSummary) {
            tag.putInt("AutoInitial", autoInitial);
            if (!autoTarget.isEmpty()) tag.put("AutoTarget", autoTarget.save(provider));
            if (autoRemaining > 0 && !autoCurrent.isEmpty()) {
                tag.put("AutoCurrent", autoCurrent.save(provider));
            }
            ListTag upcomingTag = new ListTag();
            for (ItemStack stack : autoUpcoming) upcomingTag.add(stack.save(provider));
            tag.put("AutoFollowing", upcomingTag);
        }
        // Machine fields are saved only while the job is active; the producer is saved only
        // alongside a dispatched batch.
        if (autoRemaining > 0 && !autoMachineProduct.isEmpty()) {
            tag.put("AutoMachineProduct", autoMachineProduct.save(provider));
            tag.putInt("AutoMachineObserved", autoMachineObserved);
            tag.putInt("AutoMachineSource", autoMachineSource);
            if (autoMachineTicket != null) tag.putUUID("AutoMachineTicket", autoMachineTicket);
            tag.putBoolean("AutoMachineDispatched", autoMachineDispatched);
            if (autoMachineDispatched && autoMachineProducer != null) {
                tag.putLong("AutoMachineProducer", autoMachineProducer.asLong());
            }
        }
        if (!autoIssue.isEmpty()) tag.putString("AutoIssue", autoIssue);
        // The crafting job is saved only while it runs and its grid has all nine cells.
        if (autoRecipe != null && autoRemaining > 0 && autoGrid.size() == 9) {
            tag.putString("AutoRecipe", autoRecipe.toString());
            ListTag grid = new ListTag();
            for (ItemStack stack : autoGrid) grid.add(stack.isEmpty() ? new CompoundTag() : stack.save(provider));
            tag.put("AutoGrid", grid);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        craftingUpgradeInstalled = tag.getBoolean("CraftingUpgradeInstalled");
        savedCraftingPatterns.clear();
        ListTag savedPatterns = tag.getList("SavedCraftingPatterns", Tag.TAG_COMPOUND);
        // At most 128 patterns are read, and entries with an unparsable id or a grid of other than
        // nine cells are skipped.
        for (int i = 0; i < Math.min(savedPatterns.size(), MAX_SAVED_CRAFTING_PATTERNS); i++) {
            CompoundTag entry = savedPatterns.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Recipe"));
            ListTag gridTag = entry.getList("Grid", Tag.TAG_COMPOUND);
            if (id == null || gridTag.size() != 9) continue;
            List<ItemStack> grid = new ArrayList<>(9);
            for (int slot = 0; slot < 9; slot++) grid.add(ItemStack.parseOptional(provider, gridTag.getCompound(slot)));
            savedCraftingPatterns.add(new SavedCraftingPattern(id, List.copyOf(grid)));
        }
        // Clears job fields, including the issue, before they are read; the saved issue text is
        // restored afterwards.
        cancelAutoCraft();
autoCompleted.clear();
        ListTag completedList = tag.getList("AutoCompleted", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(MAX_AUTO_HISTORY, completedList.size()); i++) {
            CompoundTag entry = completedList.getCompound(i);
            ItemStack item = ItemStack.parseOptional(provider, entry.getCompound("Item"));
            int count = entry.getInt("Count");
            if (!item.isEmpty() && count > 0) {
                autoCompleted.add(new CompletedStep(item.copyWithCount(1), count, entry.getBoolean("Received")));
            }
        }
        autoIssue = tag.getString("AutoIssue");
        if (tag.contains("AutoMachineProduct")) {
            autoUseReserved = tag.getBoolean("AutoUseReserved");
            autoMachineProduct = ItemStack.parseOptional(provider, tag.getCompound("AutoMachineProduct"));
            // The remaining quantity is clamped to 0 to 64, the range both schedulers accept.
            autoRemaining = Math.max(0, Math.min(64, tag.getInt("AutoRemaining")));
            autoMachineObserved = Math.max(0, tag.getInt("AutoMachineObserved"));
            autoMachineSource = tag.getInt("AutoMachineSource");
            // Every machine job read back from a save is marked as started.
            autoMachineStarted = true;
            autoMachineTicket = tag.hasUUID("AutoMachineTicket")
                    ? tag.getUUID("AutoMachineTicket") : null;
            autoMachineDispatched = tag.getBoolean("AutoMachineDispatched");
            autoMachineProducer = autoMachineDispatched && tag.contains("AutoMachineProducer")
                    ? BlockPos.of(tag.getLong("AutoMachineProducer")) : null;
        }
        if (tag.contains("AutoRecipe") && tag.contains("AutoGrid")) {
            autoUseReserved = tag.getBoolean("AutoUseReserved");
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("AutoRecipe"));
            ListTag grid = tag.getList("AutoGrid", Tag.TAG_COMPOUND);
            // If the recipe id fails to parse or the grid is incomplete, autoRemaining stays 0 and
            // the job does not resume.
            if (id != null && grid.size() == 9) {
                autoRecipe = id;
                autoRemaining = Math.max(0, Math.min(64, tag.getInt("AutoRemaining")));
                for (int i = 0; i < 9; i++) autoGrid.add(ItemStack.parseOptional(provider, grid.getCompound(i)));
            }
        }
        if (autoRemaining > 0 || tag.getBoolean("AutoJobFinished")) {
            // The requested quantity is kept at least as large as what remains and at most 4096:
            // saved 10 with 4 remaining gives 10, while saved 0 with 4 remaining gives 4.
            autoInitial = Math.max(autoRemaining, Math.min(4096, tag.getInt("AutoInitial")));
            if (tag.contains("AutoTarget")) {
                autoTarget = ItemStack.parseOptional(provider, tag.getCompound("AutoTarget"));
            }
            // Machine jobs saved without a target fall back to their product.
            if (autoTarget.isEmpty() && !autoMachineProduct.isEmpty()) {
                autoTarget = autoMachineProduct.copyWithCount(1);
            }
            if (tag.contains("AutoCurrent")) {
                autoCurrent = ItemStack.parseOptional(provider, tag.getCompound("AutoCurrent"));
            }
            if (autoCurrent.isEmpty()) autoCurrent = autoTarget.copy();
            ListTag upcomingTag = tag.getList("AutoFollowing", Tag.TAG_COMPOUND);
            // At most three following steps are read, matching what updateAutoSteps keeps.
            for (int i = 0; i < Math.min(3, upcomingTag.size()); i++) {
                ItemStack stack = ItemStack.parseOptional(provider, upcomingTag.getCompound(i));
                if (!stack.isEmpty()) autoUpcoming.add(stack.copyWithCount(1));
            }
        }
        // Saves without a storage tier load as the base tier.
        storageTier = Math.max(MIN_TIER, Math.min(MAX_TIER,
                tag.contains("StorageTier") ? tag.getInt("StorageTier") : MIN_TIER));
        stackTier = Math.max(0, Math.min(MAX_STACK_TIER, tag.getInt("StackTier")));
        // Without a saved mask, every step below the loaded tier counts as legacy: tier 3 gives (1
        // << 2) - 1 = 3, bits 0 and 1.
        legacyRackMask = tag.contains("LegacyRackMask")
                ? tag.getInt("LegacyRackMask") : (1 << storageTier - 1) - 1;
        // Bits for steps above the loaded tier are cleared; a mask of 7 at tier 2 becomes 1.
        legacyRackMask &= (1 << storageTier - 1) - 1;
        if (tag.contains("Items")) {
            CompoundTag items = tag.getCompound("Items").copy();
            // Size is forced to 324 so deserialisation keeps the handler at full size whatever
            // size was saved, and the copy leaves the loaded tag unchanged.
            items.putInt("Size", MAX_SLOT_COUNT);
            storage.deserializeNBT(provider, items);
        }
    }

    private static void syncVisualState(Level level, BlockPos pos, BlockState state, boolean active) {
        // Skips a state belonging to another block and a LIT value that already matches, so the
        // block is only updated when the lit state flips.
        if (!(state.getBlock() instanceof HabitatLogisticsCoreBlock)
                || state.getValue(HabitatLogisticsCoreBlock.LIT) == active) {
            return;
        }
        level.setBlock(pos, state.setValue(HabitatLogisticsCoreBlock.LIT, active), Block.UPDATE_ALL);
    }
}
