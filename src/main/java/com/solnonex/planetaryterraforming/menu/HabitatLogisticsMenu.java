/*
 * Runs a habitat logistics terminal screen on the server. The screen holds a scrollable, sortable
 * and searchable 54-slot window over the storage cores of a controller's network, the player
 * inventory, a 3x3 ghost crafting pattern with its result, a catalog of craftable outputs, an
 * autocraft popup and job view, and paged fluid summaries. The client acts through clickMenuButton
 * ids and slot clicks. The server keeps tab, page, popup and plan state in fields and publishes it
 * through a computed ContainerData that the public getters read back, splitting large numbers into
 * 16-bit halves. RowWindowHandler maps the visible cells to physical core slots and is reordered
 * when sort or search changes and periodically from broadcastChanges, which also refreshes job
 * slots, catalog, craft preview and storage compaction on fixed tick intervals. Network summary,
 * fluid totals and shortage masks are cached per game tick, so the many data reads in one sync
 * share one scan.
 */
package com.solnonex.planetaryterraforming.menu;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatAutocrafting;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.habitat.HabitatStoredFluids;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Slots are added in a fixed order, and every index constant below relies on it: 0..53 storage
 * window, 54..80 main inventory, 81..89 hotbar, 90..98 pattern, 99 craft result, 100..153 catalog
 * cells, 154 selected catalog item, 155..162 job display, 163..173 preview display and 174 the
 * universal card. Reordering any addSlot loop shifts these numbers and breaks click routing,
 * quickMoveStack and the client getters that read slots by index.
 */
public class HabitatLogisticsMenu extends AbstractContainerMenu {
    public static final int VISIBLE_ROWS = 6;
    /**
     * Equals VISIBLE_ROWS times nine; the storage window, the catalog page size and the slot range
     * 0..53 all assume this value.
     */
    public static final int VISIBLE_SLOTS = 54;
    /**
     * Ids from 2100 up to, but not including, SHIFT_TRANSFER_BUTTON jump straight to row id -
     * 2100, so 2112 asks for row 12 before clamping.
     */
    public static final int SCROLL_TO_ROW_BUTTON = 2100;
    public static final int SORT_MODE_BUTTON = 2050;
    public static final int SORT_DIRECTION_BUTTON = 2051;
    /**
     * A typed character arrives as this base plus its character code. Only codes 32..126 are
     * accepted, so 'a' (97) arrives as 7097 and is appended to the search text.
     */
    public static final int SEARCH_CHAR_BUTTON = 7000;
    public static final int SEARCH_BACKSPACE_BUTTON = 7200;
    public static final int SEARCH_CLEAR_BUTTON = 7201;
    public static final int SEARCH_MAX_LENGTH = 48;
    public static final int AUTO_ONE_BUTTON = 6300;
    public static final int AUTO_STACK_BUTTON = 6301;
    public static final int AUTO_CANCEL_BUTTON = 6302;
    public static final int JOB_HISTORY_OLDER_BUTTON = 8800;
    public static final int JOB_HISTORY_NEWER_BUTTON = 8801;
    public static final int TAB_STORAGE_BUTTON = 8500;
    public static final int TAB_CRAFTABLES_BUTTON = 8501;
    public static final int TAB_JOBS_BUTTON = 8502;
    public static final int TAB_FLUIDS_BUTTON = 8503;
    /**
     * Ids 8600..8653 select the matching cell on the current catalog page; the other catalog ids
     * start at 8660, clear of that range.
     */
    public static final int CATALOG_SELECT_BUTTON = 8600;
    public static final int CATALOG_PREV_BUTTON = 8660;
    public static final int CATALOG_NEXT_BUTTON = 8661;
    public static final int CATALOG_CATEGORY_BUTTON = 8662;
    public static final int FLUID_PREV_BUTTON = 8680;
    public static final int FLUID_NEXT_BUTTON = 8681;
    public static final int CATALOG_QTY_LESS_BUTTON = 8663;
    public static final int CATALOG_QTY_MORE_BUTTON = 8664;
    public static final int CATALOG_QTY_8_BUTTON = 8665;
    public static final int CATALOG_QTY_64_BUTTON = 8666;
    public static final int CATALOG_REQUEST_BUTTON = 8667;
    public static final int SAVE_CRAFT_PATTERN_BUTTON = 8700;
    public static final int REMOVE_CRAFT_PATTERN_BUTTON = 8701;
    /**
     * Adding a menu slot index to this base moves a single item out of or into that slot through
     * transferOneFromSlot; the accepted range covers every slot the menu has.
     */
    public static final int SHIFT_TRANSFER_BUTTON = 3000;
    public static final int DEPOSIT_CARRIED_BUTTON = 8300;
    /**
     * This base plus a slot 0..89 copies one item from that storage or inventory slot into the
     * first empty pattern cell.
     */
    public static final int QUICK_GHOST_SOURCE_BUTTON = 8400;

    /**
     * Indices into the synced ContainerData. Vanilla data-slot sync carries 16 bits per value, so
     * amounts that can grow larger are split into _LO and _HI halves and rebuilt on the client by
     * full().
     */
    public static final int DATA_FIRST_ROW = 0;
    public static final int DATA_TOTAL_ROWS = 1;
    public static final int DATA_USED_SLOTS = 2;
    public static final int DATA_TOTAL_SLOTS = 3;
    public static final int DATA_KEEP_ENABLED = 4;
    public static final int DATA_KEEP_COUNT = 5;
    public static final int DATA_SELECTED_KEEP_COUNT = 6;
    public static final int DATA_FLUID_WATER_LO = 7;
    public static final int DATA_FLUID_WATER_HI = 8;
    public static final int DATA_FLUID_WATER_CAP_LO = 9;
    public static final int DATA_FLUID_WATER_CAP_HI = 10;
    public static final int DATA_FLUID_LAVA_LO = 11;
    public static final int DATA_FLUID_LAVA_HI = 12;
    public static final int DATA_FLUID_LAVA_CAP_LO = 13;
    public static final int DATA_FLUID_LAVA_CAP_HI = 14;
    public static final int DATA_FLUID_TANKS = 15;
    /**
     * Reserves are sent in thousands of millibuckets and multiplied back by 1000 on the client, so
     * any remainder below 1000 mB is not shown.
     */
    public static final int DATA_FLUID_WATER_KEEP = 16;
    public static final int DATA_FLUID_LAVA_KEEP = 17;
    public static final int DATA_CRAFTING_ENABLED = 18;
    /**
     * Nine-bit masks in which bit n stands for pattern cell n; both come from one cached value
     * computed by craftShortageMasksServer.
     */
    public static final int DATA_CRAFT_MISSING_MASK = 19;
    public static final int DATA_CRAFT_PROTECTED_MASK = 20;
    public static final int DATA_SORT_MODE = 21;
    public static final int DATA_SORT_DESCENDING = 22;
    /**
     * Bumped on every search edit and wrapped below 30000 so it stays a positive 16-bit value; a
     * changed value marks a new search result set.
     */
    public static final int DATA_SEARCH_REVISION = 23;
    public static final int DATA_SEARCH_MATCHES = 24;
    public static final int DATA_AUTO_REMAINING = 25;
    public static final int DATA_TAB = 26;
    public static final int DATA_CATALOG_PAGE = 27;
    public static final int DATA_CATALOG_PAGES = 28;
    public static final int DATA_CATALOG_CATEGORY = 29;
    public static final int DATA_CATALOG_QUANTITY = 30;
    public static final int DATA_CATALOG_SELECTION = 31;
    public static final int DATA_CATALOG_SOURCE = 32;
    public static final int DATA_AUTO_INITIAL = 33;
    public static final int DATA_AUTO_PHASE = 34;
    public static final int DATA_AUTO_SOURCE = 35;
    public static final int DATA_JOB_HISTORY_PAGE = 36;
    public static final int DATA_JOB_HISTORY_PAGES = 37;
    /**
     * Three consecutive blocks of three values, one entry per visible history row: 38..40 hold the
     * low halves of the amounts, 41..43 the high halves and 44..46 the received flags.
     */
    public static final int DATA_JOB_HISTORY_QTY_START = 38;
    public static final int JOB_HISTORY_VISIBLE = 3;
    public static final int DATA_JOB_HISTORY_QTY_HI_START = 41;
    public static final int DATA_JOB_HISTORY_KIND_START = 44;
    public static final int DATA_AUTO_DIAGNOSTIC = 47;
    public static final int PREVIEW_MAX_LINES = 10;
    /**
     * Page size of the plan while the jobs view (popup stage 3) is shown. The craft popup pages by
     * PREVIEW_MAX_LINES instead, and every page calculation picks between the two on popupStage.
     */
    private static final int JOB_PLAN_ROWS = 7;
    public static final int DATA_POPUP_STAGE = 48;
    public static final int DATA_POPUP_QUANTITY = 49;
    public static final int DATA_PREVIEW_COUNT = 50;
    public static final int DATA_PREVIEW_COMPLETE = 51;
    public static final int DATA_PREVIEW_WAIVER_NEEDED = 52;
    public static final int DATA_PREVIEW_WAIVER_ACCEPTED = 53;
    public static final int DATA_PREVIEW_BATCHES = 54;
    public static final int DATA_PREVIEW_STEPS = 55;
    public static final int DATA_PREVIEW_WATER = 56;
    public static final int DATA_PREVIEW_MACHINE = 57;
    /**
     * Four values per preview line (needed, available, protected, produced) for ten lines occupy
     * 58..97, ending just before DATA_PREVIEW_PAGE.
     */
    public static final int DATA_PREVIEW_LINES = 58;
    public static final int DATA_PREVIEW_PAGE = 98;
    public static final int DATA_PREVIEW_PAGES = 99;
    /**
     * Ten depth values at 100..109, one per visible preview line, followed by the fluid block at
     * 110.
     */
    public static final int DATA_PREVIEW_DEPTHS = 100;
    public static final int FLUID_SUMMARY_VISIBLE = 18;
    private static final int FLUID_SUMMARY_FIELDS = 5;
    public static final int DATA_FLUID_PAGE = 110;
    public static final int DATA_FLUID_PAGES = 111;
    public static final int DATA_FLUID_SUMMARY_COUNT = 112;
    /**
     * Eighteen rows of five fields each (fluid registry id, amount low, amount high, capacity low,
     * capacity high) fill indices 113..202.
     */
    public static final int DATA_FLUID_SUMMARY_START = 113;
    /**
     * 113 + 18 * 5 = 203 data values; the computed ContainerData reports this count and the
     * constructor checks it.
     */
    public static final int GUI_DATA_COUNT = DATA_FLUID_SUMMARY_START
            + FLUID_SUMMARY_VISIBLE * FLUID_SUMMARY_FIELDS;
    /**
     * clickMenuButton routes the whole 9000..9016 range to clickPreviewButton before any other
     * check, so these ids keep working while a popup is open.
     */
    public static final int PREVIEW_OPEN_BUTTON = 9000;
    public static final int PREVIEW_NEXT_BUTTON = 9001;
    public static final int PREVIEW_BACK_BUTTON = 9002;
    public static final int PREVIEW_CLOSE_BUTTON = 9003;
    public static final int PREVIEW_CONFIRM_BUTTON = 9004;
    public static final int PREVIEW_WAIVER_BUTTON = 9005;
    public static final int PREVIEW_MINUS_BUTTON = 9006;
    public static final int PREVIEW_PLUS_BUTTON = 9007;
    public static final int PREVIEW_ONE_BUTTON = 9008;
    public static final int PREVIEW_STACK_BUTTON = 9009;
    public static final int PREVIEW_JOBS_BUTTON = 9010;
    public static final int PREVIEW_REFRESH_BUTTON = 9011;
    public static final int PREVIEW_HISTORY_OLDER = 9012;
    public static final int PREVIEW_HISTORY_NEWER = 9013;
    public static final int PREVIEW_JOBS_CANCEL = 9014;
    public static final int PREVIEW_PAGE_OLDER = 9015;
    public static final int PREVIEW_PAGE_NEWER = 9016;
    /**
     * An assign id encodes two numbers as 4000 + patternCell * 54 + windowSlot; for example 4113 =
     * 4000 + 2 * 54 + 5 copies window slot 5 into pattern cell 2. A clear id is 5000 +
     * patternCell.
     */
    public static final int ASSIGN_CRAFT_BUTTON = 4000;
    public static final int CLEAR_CRAFT_BUTTON = 5000;
    /**
     * 6000 crafts the pattern once; 6001 repeats it up to 64 times through craftAvailable.
     */
    public static final int CRAFT_BUTTON = 6000;
    public static final int CRAFT_ALL_BUTTON = 6001;
    /**
     * GHOST_END and CRAFT_PREVIEW_SLOT share 99; the ghost grid itself is 90..98 and click
     * handling uses GHOST_END (GHOST_START + 9) as its exclusive bound.
     */
    public static final int GHOST_START = 90;
    public static final int GHOST_END = 99;
    public static final int CRAFT_PREVIEW_SLOT = 99;
    /**
     * CATALOG_END equals CATALOG_SELECTED_SLOT and clicked() tests slotId <= CATALOG_END, so
     * clicks on the 54 catalog cells and on the selected-item slot are all swallowed.
     */
    public static final int CATALOG_START = 100;
    public static final int CATALOG_END = 154;
    public static final int CATALOG_SELECTED_SLOT = 154;
    /**
     * The job display ends, exclusively, at 163, where the preview display begins; clicked()
     * ignores the whole 155..173 span.
     */
    public static final int JOB_DISPLAY_START = 155;
    public static final int JOB_DISPLAY_END = 163;
    public static final int PREVIEW_DISPLAY_START = 163;
    public static final int PREVIEW_DISPLAY_END = 174;
    public static final int UNIVERSAL_CARD_SLOT = 174;

    /**
     * Menu slot ranges for the player's main inventory and hotbar; the moveItemStackTo calls use
     * 54 to 90 exclusive to cover both.
     */
    private static final int PLAYER_INV_START = 54;
    private static final int PLAYER_INV_END = 81;
    private static final int HOTBAR_START = 81;
    private static final int HOTBAR_END = 90;

    /**
     * Null only when the menu is built without a controller; every server path checks it or its
     * level before use.
     */
    private final HabitatControllerBlockEntity controller;
    private final Inventory playerInventory;
    /**
     * Position the menu was opened from; the non-wireless stillValid check requires it to remain
     * part of the controller's network and within reach.
     */
    private final BlockPos terminalPos;
    private final boolean wirelessAccess;
    /**
     * The storage window's handler when it is a RowWindowHandler, otherwise null; scrolling,
     * sorting and search reach the handler only when it is present.
     */
    private final RowWindowHandler networkHandler;
    private final ContainerData data;

    /**
     * Nine-cell ghost pattern holding single copies. Its menu slots refuse both placing and
     * taking, so it changes only through clicked() on cells 90..98 and through the assign, clear,
     * quick-ghost and recipe-fill paths.
     */
    private final SimpleContainer craftingPattern = new SimpleContainer(9);
    /**
     * Single display slot showing what the pattern could craft right now, kept current by
     * refreshCraftPreview.
     */
    private final SimpleContainer craftingPreview = new SimpleContainer(1);
    private final SimpleContainer catalogView = new SimpleContainer(VISIBLE_SLOTS);
    private final SimpleContainer catalogSelectedPreview = new SimpleContainer(1);
    /**
     * Cell 0 shows the job target, 1 the current step, 2..4 the next steps and 5..7 the visible
     * completed-history entries.
     */
    private final SimpleContainer jobPreview = new SimpleContainer(8);
    /**
     * Cell 0 holds the popup's result item and cells 1..10 the items of the visible plan lines;
     * the matching numbers live in previewCounts and previewDepths.
     */
    private final SimpleContainer previewDisplay = new SimpleContainer(PREVIEW_MAX_LINES + 1);
    /**
     * 0 means no popup, 1 the quantity step, 2 the plan review and 3 the jobs view, as handled in
     * clickPreviewButton.
     */
    private int popupStage;
    private int popupQuantity = 1;
    private int previewCount;
    private int previewBatches;
    private int previewSteps;
    private int previewPage;
    /**
     * Full plan from the autocrafting preview; showPreviewPage copies one page of it into the
     * synced arrays and previewDisplay.
     */
    private List<HabitatAutocrafting.PreviewLine> previewAllLines = List.of();
    private int previewWater;
    private int previewMachine;
    private boolean previewComplete;
    private boolean previewWaiverNeeded;
    private boolean previewWaiverAccepted;
    /**
     * For each visible line: needed, available, protected and produced counts, each clamped to
     * 0..Short.MAX_VALUE by addPreviewLine.
     */
    private final int[][] previewCounts = new int[PREVIEW_MAX_LINES][4];
    private final int[] previewDepths = new int[PREVIEW_MAX_LINES];
    /**
     * A popup comes either from a catalog entry or from the ghost pattern. previewRecipe is set
     * for crafting recipes (the pattern or a saved entry) and stays null for machine products, and
     * refreshPopupPlan and confirm use that to pick their branch.
     */
    private CatalogEntry previewEntry;
    private ResourceLocation previewRecipe;
    private List<ItemStack> previewGrid = List.of();
    private ItemStack previewResult = ItemStack.EMPTY;
    private final List<CatalogEntry> catalog = new ArrayList<>();
    /**
     * 0 storage, 1 craftables, 2 jobs, 3 fluids, set from the tab buttons in clickMenuButton.
     */
    private int catalogTab;
    private int catalogPage;
    private int catalogCategory; // 0 all, 1 saved, 2 workshop machines, 3 processing units
    private int catalogQuantity = 1;
    /**
     * Index into catalog, or -1 for none; refreshCatalog tries to keep it pointing at the same
     * item after a rebuild.
     */
    private int catalogSelection = -1;
    private int fluidPage;
    private int jobHistoryPage;
    private final int[] jobHistoryAmounts = new int[JOB_HISTORY_VISIBLE];
    private final int[] jobHistoryKinds = new int[JOB_HISTORY_VISIBLE];
    /**
     * Game time of the last catalog build; broadcastChanges builds the catalog again once 100
     * ticks have passed.
     */
    private long lastCatalogRefresh = -1;
    /**
     * Top visible storage row, kept in step with networkHandler's own copy whenever it changes.
     */
    private int firstRow = 0;
    /**
     * 0 slot order, 1 name, 2 count, 3 namespace then name, 4 blocks before items then name;
     * SORT_MODE_BUTTON cycles through them.
     */
    private int sortMode = 0;
    private boolean sortDescending = false;
    private String searchText = "";
    private int searchRevision = 0;
    private HabitatFluidTankBlockEntity.Totals cachedFluidTotals = new HabitatFluidTankBlockEntity.Totals(0, 0, 0, 0, 0);
    private List<HabitatFluidTankBlockEntity.FluidSummary> cachedFluidSummaries = List.of();
    /**
     * Long.MIN_VALUE never equals a real game time, so the first read always computes.
     */
    private long cachedFluidTick = Long.MIN_VALUE;
    private long cachedNetworkSummaryTick = Long.MIN_VALUE;
    private List<HabitatLogisticsCoreBlockEntity> cachedMenuCores = List.of();
    private HabitatLogisticsCoreBlockEntity cachedCraftingCore;
    private int cachedTotalSlots;
    private int cachedUsedSlots;
    private long cachedCraftMaskTick = Long.MIN_VALUE;
    private int cachedCraftMask;
    /**
     * True only while super.clicked runs. broadcastChanges skips its refreshes, compaction and
     * reorder while it is set, so the slots under an ongoing click are not moved or rebuilt.
     */
    private boolean handlingClick;

    /**
     * At most once per game tick, counts active slots and occupied slots across the network's
     * cores and finds the first core carrying the crafting upgrade. Off the server it resets
     * everything to empty and sets the tick to Long.MIN_VALUE, so the next server call recomputes.
     */
    private void refreshNetworkSummaryForData() {
        if (controller == null
                || !(controller.getLevel() instanceof ServerLevel level)) {
            cachedMenuCores = List.of();
            cachedCraftingCore = null;
            cachedTotalSlots = 0;
            cachedUsedSlots = 0;
            cachedNetworkSummaryTick = Long.MIN_VALUE;
            return;
        }
        long now = level.getGameTime();
        // ContainerData.get runs once per index on every sync and several indices lead here;
        // without this check one broadcast would scan all storage many times.
        if (cachedNetworkSummaryTick == now) return;
        List<HabitatLogisticsCoreBlockEntity> cores =
                HabitatLogisticsNetwork.getCores(level, controller);
        int total = 0;
        int used = 0;
        HabitatLogisticsCoreBlockEntity crafting = null;
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            int active = core.getActiveSlotCount();
            total += active;
            // The first core in getCores order with the upgrade wins, the same rule autoCore
            // applies without caching.
            if (crafting == null && core.hasCraftingUpgrade()) crafting = core;
            for (int slot = 0; slot < active; slot++) {
                if (!core.getStorage().getStackInSlot(slot).isEmpty()) used++;
            }
        }
        cachedMenuCores = List.copyOf(cores);
        cachedCraftingCore = crafting;
        cachedTotalSlots = total;
        cachedUsedSlots = used;
        cachedNetworkSummaryTick = now;
    }

    /**
     * Refreshes the totals and the per-fluid summaries together, once per game tick. With no
     * server level it returns the last cached totals, which start as all zeros.
     */
    private HabitatFluidTankBlockEntity.Totals fluidTotals() {
        if (controller == null || !(controller.getLevel() instanceof ServerLevel level)) {
            return cachedFluidTotals;
        }
        if (cachedFluidTick != level.getGameTime()) {
            cachedFluidTick = level.getGameTime();
            cachedFluidTotals = HabitatFluidTankBlockEntity.getTotals(level, controller);
            cachedFluidSummaries = HabitatFluidTankBlockEntity.getFluidSummaries(level, controller);
        }
        return cachedFluidTotals;
    }

    /**
     * Calls fluidTotals only for its side effect of refreshing both caches on a new tick.
     */
    private List<HabitatFluidTankBlockEntity.FluidSummary> fluidSummaries() {
        fluidTotals();
        return cachedFluidSummaries;
    }

    /**
     * Resolves the fluid block of the data: page, page count, summary count, then five fields per
     * visible row. For index 120 the offset is 7, giving row 1 and field 2, which returns the high
     * half of the amount of summary fluidPage * 18 + 1. Rows past the end of the list read as 0.
     */
    private int fluidSummaryData(int index) {
        List<HabitatFluidTankBlockEntity.FluidSummary> summaries = fluidSummaries();
        if (index == DATA_FLUID_PAGE) return fluidPage;
        if (index == DATA_FLUID_PAGES) {
            // Ceiling division with a floor of one page: 19 summaries give (19 + 17) / 18 = 2
            // pages, and an empty list still gives 1.
            return Math.max(1, (summaries.size() + FLUID_SUMMARY_VISIBLE - 1)
                    / FLUID_SUMMARY_VISIBLE);
        }
        if (index == DATA_FLUID_SUMMARY_COUNT) return summaries.size();
        int offset = index - DATA_FLUID_SUMMARY_START;
        if (offset < 0 || offset >= FLUID_SUMMARY_VISIBLE * FLUID_SUMMARY_FIELDS) return 0;
        int row = offset / FLUID_SUMMARY_FIELDS;
        int field = offset % FLUID_SUMMARY_FIELDS;
        int summaryIndex = fluidPage * FLUID_SUMMARY_VISIBLE + row;
        if (summaryIndex >= summaries.size()) return 0;
        HabitatFluidTankBlockEntity.FluidSummary summary = summaries.get(summaryIndex);
        return switch (field) {
            // Sends the numeric registry id; getSharedFluid turns it back into a fluid with byId.
            case 0 -> BuiltInRegistries.FLUID.getId(summary.fluid().getFluid());
            // Amount and capacity are split into 16-bit halves so each half fits one data slot;
            // full() joins them on the other side.
            case 1 -> summary.amount() & 0xFFFF;
            case 2 -> summary.amount() >>> 16;
            case 3 -> summary.capacity() & 0xFFFF;
            case 4 -> summary.capacity() >>> 16;
            default -> 0;
        };
    }

    /**
     * Builds the menu with no controller, a plain 54-slot handler and a SimpleContainerData that
     * only holds values copied in by data sync, so all server-only paths return early.
     */
    public HabitatLogisticsMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null, BlockPos.ZERO, new ItemStackHandler(VISIBLE_SLOTS),
                new SimpleContainerData(GUI_DATA_COUNT), false);
    }

    public HabitatLogisticsMenu(int containerId, Inventory playerInventory,
                                 HabitatControllerBlockEntity controller, BlockPos terminalPos) {
        this(containerId, playerInventory, controller, terminalPos, false);
    }

    /**
     * Builds the server menu with a RowWindowHandler over the controller's storage and the
     * computed data defined below.
     */
    public HabitatLogisticsMenu(int containerId, Inventory playerInventory,
                                 HabitatControllerBlockEntity controller, BlockPos terminalPos,
                                 boolean wirelessAccess) {
        this(containerId, playerInventory, controller, terminalPos,
                new RowWindowHandler(controller), null, wirelessAccess);
    }

    private HabitatLogisticsMenu(int containerId, Inventory playerInventory,
                                 HabitatControllerBlockEntity controller, BlockPos terminalPos,
                                 IItemHandler handler, ContainerData suppliedData,
                                 boolean wirelessAccess) {
        super(TerraformerMenuRegistry.HABITAT_LOGISTICS_MENU.get(), containerId);
        this.controller = controller;
        this.playerInventory = playerInventory;
        this.terminalPos = terminalPos;
        this.wirelessAccess = wirelessAccess;
        // Only a RowWindowHandler supports scrolling, sorting and search; with any other handler
        // these do nothing.
        this.networkHandler = handler instanceof RowWindowHandler rowWindow ? rowWindow : null;
        // On the server each value is computed on demand from menu fields and the world rather
        // than stored, so every sync reflects current state.
        this.data = suppliedData != null ? suppliedData : new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case DATA_FIRST_ROW -> firstRow;
                    case DATA_TOTAL_ROWS -> getTotalRowsServer();
                    case DATA_USED_SLOTS -> getUsedSlotsServer();
                    case DATA_TOTAL_SLOTS -> getTotalSlotsServer();
                    case DATA_KEEP_ENABLED -> controller.isLogisticsReserveEnabled() ? 1 : 0;
                    case DATA_KEEP_COUNT -> controller.getLogisticsReserveCount();
                    // The reserve shown is the one for whatever stack the player holds on the
                    // cursor.
                    case DATA_SELECTED_KEEP_COUNT -> controller.getLogisticsReserveForItem(getCarried());
                    case DATA_FLUID_WATER_LO -> fluidTotals().water() & 0xFFFF;
                    case DATA_FLUID_WATER_HI -> fluidTotals().water() >>> 16;
                    case DATA_FLUID_WATER_CAP_LO -> fluidTotals().waterCapacity() & 0xFFFF;
                    case DATA_FLUID_WATER_CAP_HI -> fluidTotals().waterCapacity() >>> 16;
                    case DATA_FLUID_LAVA_LO -> fluidTotals().lava() & 0xFFFF;
                    case DATA_FLUID_LAVA_HI -> fluidTotals().lava() >>> 16;
                    case DATA_FLUID_LAVA_CAP_LO -> fluidTotals().lavaCapacity() & 0xFFFF;
                    case DATA_FLUID_LAVA_CAP_HI -> fluidTotals().lavaCapacity() >>> 16;
                    case DATA_FLUID_TANKS -> fluidTotals().tanks();
                    case DATA_FLUID_WATER_KEEP -> controller.getHabitatWaterReserve() / 1000;
                    case DATA_FLUID_LAVA_KEEP -> controller.getHabitatLavaReserve() / 1000;
                    case DATA_CRAFTING_ENABLED -> hasCraftingUpgradeServer() ? 1 : 0;
                    // Both masks come from one packed int: bits 0..8 are the missing mask and bits
                    // 9..17 the protected mask.
                    case DATA_CRAFT_MISSING_MASK -> craftShortageMasksServer() & 0x1FF;
                    case DATA_CRAFT_PROTECTED_MASK -> craftShortageMasksServer() >>> 9 & 0x1FF;
                    case DATA_SORT_MODE -> sortMode;
                    case DATA_SORT_DESCENDING -> sortDescending ? 1 : 0;
                    case DATA_SEARCH_REVISION -> searchRevision;
                    // With no search, the match count is the number of occupied slots. With a
                    // search, it is the filtered view length, or 0 without a handler.
                    case DATA_SEARCH_MATCHES -> searchText.isEmpty() ? getUsedSlotsServer()
                            : networkHandler != null
                            && controller.getLevel() instanceof ServerLevel level
                            ? networkHandler.getViewSlotCount(level) : 0;
                    case DATA_AUTO_REMAINING -> autoCoreForData() != null
                            ? autoCoreForData().autoRemaining() : 0;
                    case DATA_TAB -> catalogTab;
                    case DATA_CATALOG_PAGE -> catalogPage;
                    case DATA_CATALOG_PAGES -> Math.max(1, (catalog.size() + VISIBLE_SLOTS - 1) / VISIBLE_SLOTS);
                    case DATA_CATALOG_CATEGORY -> catalogCategory;
                    case DATA_CATALOG_QUANTITY -> catalogQuantity;
                    case DATA_CATALOG_SELECTION -> catalogSelection;
                    case DATA_CATALOG_SOURCE -> catalogSelection >= 0 && catalogSelection < catalog.size()
                            ? catalog.get(catalogSelection).source() : 0;
                    case DATA_AUTO_INITIAL -> autoCoreForData() != null
                            ? autoCoreForData().autoInitial() : 0;
                    case DATA_AUTO_PHASE -> autoCoreForData() != null
                            ? autoCoreForData().autoPhase() : 0;
                    case DATA_AUTO_SOURCE -> autoCoreForData() != null
                            ? autoCoreForData().autoMachineSource() : 0;
                    case DATA_JOB_HISTORY_PAGE -> jobHistoryPage;
                    case DATA_JOB_HISTORY_PAGES -> Math.max(1,
                            (jobHistorySize() + JOB_HISTORY_VISIBLE - 1) / JOB_HISTORY_VISIBLE);
                    // Indices 38, 39 and 40 read jobHistoryAmounts[0..2]; the next two cases do
                    // the same for the high halves and the received flags.
                    case DATA_JOB_HISTORY_QTY_START, 39, 40 ->
                            jobHistoryAmounts[index - DATA_JOB_HISTORY_QTY_START] & 0xFFFF;
                    case DATA_JOB_HISTORY_QTY_HI_START, 42, 43 ->
                            jobHistoryAmounts[index - DATA_JOB_HISTORY_QTY_HI_START] >>> 16;
                    case DATA_JOB_HISTORY_KIND_START, 45, 46 ->
                            jobHistoryKinds[index - DATA_JOB_HISTORY_KIND_START];
                    case DATA_AUTO_DIAGNOSTIC -> autoCoreForData() != null
                            ? autoCoreForData().autoDiagnostic() : 0;
                    case DATA_POPUP_STAGE -> popupStage;
                    case DATA_POPUP_QUANTITY -> popupQuantity;
                    case DATA_PREVIEW_COUNT -> previewCount;
                    case DATA_PREVIEW_COMPLETE -> previewComplete ? 1 : 0;
                    case DATA_PREVIEW_WAIVER_NEEDED -> previewWaiverNeeded ? 1 : 0;
                    case DATA_PREVIEW_WAIVER_ACCEPTED -> previewWaiverAccepted ? 1 : 0;
                    case DATA_PREVIEW_BATCHES -> previewBatches;
                    case DATA_PREVIEW_STEPS -> previewSteps;
                    case DATA_PREVIEW_WATER -> previewWater;
                    case DATA_PREVIEW_MACHINE -> previewMachine;
                    case DATA_PREVIEW_PAGE -> previewPage;
                    // Ceiling division of the plan length by the page size in force, 7 rows in the
                    // jobs view and 10 otherwise; 15 lines in the jobs view give (15 + 6) / 7 = 3
                    // pages.
                    case DATA_PREVIEW_PAGES -> Math.max(1,
                            (previewAllLines.size()
                                    + (popupStage == 3 ? JOB_PLAN_ROWS : PREVIEW_MAX_LINES) - 1)
                                    / (popupStage == 3 ? JOB_PLAN_ROWS : PREVIEW_MAX_LINES));
                    default -> index >= DATA_PREVIEW_LINES
                            && index < DATA_PREVIEW_LINES + PREVIEW_MAX_LINES * 4
                            ? previewCounts[(index - DATA_PREVIEW_LINES) / 4]
                            [(index - DATA_PREVIEW_LINES) % 4]
                            : index >= DATA_PREVIEW_DEPTHS && index < DATA_PREVIEW_DEPTHS + PREVIEW_MAX_LINES
                            ? previewDepths[index - DATA_PREVIEW_DEPTHS]
                            : index >= DATA_FLUID_PAGE && index < GUI_DATA_COUNT
                            ? fluidSummaryData(index)
                            : 0;
                };
            }

            @Override
            public void set(int index, int value) {
                if (index == DATA_FIRST_ROW) {
                    firstRow = Math.max(0, value);
                    if (networkHandler != null) networkHandler.setFirstRow(firstRow);
                }
            }

            @Override
            public int getCount() {
                return GUI_DATA_COUNT;
            }
        };
        // Fails at construction if the data does not expose exactly GUI_DATA_COUNT values, which
        // would misalign every index.
        checkContainerDataCount(this.data, GUI_DATA_COUNT);
        // Storage window cells map to handler slots col + row * 9 and are active only on the
        // storage tab.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new SlotItemHandler(handler, col + row * 9, 39 + col * 18, 45 + row * 18) {
                    @Override public boolean isActive() { return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 0; }
                });
            }
        }

        // Player inventory container indices 9..35 form the three main rows and 0..8 the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 39 + col * 18, 244 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) this.addSlot(new Slot(playerInventory, col, 39 + col * 18, 302));

        // Pattern cells are visible on the storage and craftables tabs but refuse vanilla placing
        // and taking; clicked() edits craftingPattern directly instead.
        for (int i = 0; i < 9; i++) {
            this.addSlot(new Slot(craftingPattern, i, 252 + (i % 3) * 18, 46 + (i / 3) * 18) {
                @Override public boolean isActive() {
                    return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 0
                            || HabitatLogisticsMenu.this.data.get(DATA_TAB) == 1;
                }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }
        // Craft result display; clicked() treats clicks on it as crafting actions, not as a
        // pickup.
        this.addSlot(new Slot(craftingPreview, 0, 345, 64) {
            @Override public boolean isActive() {
                return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 0
                        || HabitatLogisticsMenu.this.data.get(DATA_TAB) == 1;
            }
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
        });

        // Catalog cells show one page of the catalog and are visible only on the craftables tab.
        for (int i = 0; i < VISIBLE_SLOTS; i++) {
            this.addSlot(new Slot(catalogView, i, 39 + (i % 9) * 18, 45 + (i / 9) * 18) {
                @Override public boolean isActive() {
                    return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 1;
                }
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
        this.addSlot(new Slot(catalogSelectedPreview, 0, 345, 250) {
            @Override public boolean isActive() {
                return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 1;
            }
            @Override public boolean mayPickup(Player player) { return false; }
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        // Positions for jobPreview cells 0..7: target and current on the left, three upcoming
        // steps on the right, then three history rows lower down.
        int[] jobXs = {39, 39, 251, 251, 251, 251, 251, 251};
        int[] jobYs = {70, 126, 57, 84, 111, 250, 273, 296};
        for (int i = 0; i < 8; i++) {
            this.addSlot(new Slot(jobPreview, i, jobXs[i], jobYs[i]) {
                @Override public boolean isActive() {
                    return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 2;
                }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }
        // Preview cells sit off-screen and are never active. They exist so the preview items reach
        // the client through normal slot sync, where getPreviewItem reads them.
        for (int i = 0; i < PREVIEW_MAX_LINES + 1; i++) {
            this.addSlot(new Slot(previewDisplay, i, -200, -200) {
                @Override public boolean isActive() { return false; }
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }

        // Without a controller, a fresh one-slot handler keeps slot 174 present so the slot
        // numbering is unchanged.
        IItemHandler universalHandler = controller != null
                ? controller.getUniversalNetworkCardSlot() : new ItemStackHandler(1);
        this.addSlot(new SlotItemHandler(universalHandler, 0, 374, 64) {
            @Override public boolean isActive() {
                return HabitatLogisticsMenu.this.data.get(DATA_TAB) == 0
                        || HabitatLogisticsMenu.this.data.get(DATA_TAB) == 1;
            }
            // Accepts only the universal network card, one at a time; wireless stillValid checks
            // whether the controller has one.
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.is(PlanetaryTerraforming.UNIVERSAL_NETWORK_CARD.get());
            }
            @Override public int getMaxStackSize() { return 1; }
        });

        // Registers all 203 data values for sync with the client.
        this.addDataSlots(this.data);
    }

    /**
     * Joins two synced halves. The low half is masked because 16-bit sync may return it
     * sign-extended: low 0x86A0 and high 1 give 0x186A0, which is 100000.
     */
    private int full(int low, int high) {
        return (data.get(low) & 0xFFFF) | (data.get(high) << 16);
    }

    public int getFluidWater() { return full(DATA_FLUID_WATER_LO, DATA_FLUID_WATER_HI); }
    public int getFluidWaterCapacity() { return full(DATA_FLUID_WATER_CAP_LO, DATA_FLUID_WATER_CAP_HI); }
    public int getFluidLava() { return full(DATA_FLUID_LAVA_LO, DATA_FLUID_LAVA_HI); }
    public int getFluidLavaCapacity() { return full(DATA_FLUID_LAVA_CAP_LO, DATA_FLUID_LAVA_CAP_HI); }
    public int getFluidTankCount() { return data.get(DATA_FLUID_TANKS); }
    /**
     * Undoes the division by 1000 done on the server.
     */
    public int getFluidWaterKeep() { return data.get(DATA_FLUID_WATER_KEEP) * 1000; }
    public int getFluidLavaKeep() { return data.get(DATA_FLUID_LAVA_KEEP) * 1000; }
    public int getSharedFluidTypeCount() { return data.get(DATA_FLUID_SUMMARY_COUNT); }
    public int getFluidPage() { return data.get(DATA_FLUID_PAGE); }
    public int getFluidPages() { return Math.max(1, data.get(DATA_FLUID_PAGES)); }
    /**
     * Returns the fluid of a row on the current fluid page with a nominal amount of 1; the real
     * amount and capacity come from getSharedFluidAmount and getSharedFluidCapacity. Rows past the
     * synced count, or rows with an empty fluid, give FluidStack.EMPTY.
     */
    public FluidStack getSharedFluid(int row) {
        if (row < 0 || row >= FLUID_SUMMARY_VISIBLE || row >= getSharedFluidTypeCount()) {
            return FluidStack.EMPTY;
        }
        int base = DATA_FLUID_SUMMARY_START + row * FLUID_SUMMARY_FIELDS;
        Fluid fluid = BuiltInRegistries.FLUID.byId(data.get(base));
        return fluid == null || fluid == Fluids.EMPTY
                ? FluidStack.EMPTY
                : new FluidStack(fluid, 1);
    }
    public int getSharedFluidAmount(int row) {
        if (row < 0 || row >= FLUID_SUMMARY_VISIBLE) return 0;
        int base = DATA_FLUID_SUMMARY_START + row * FLUID_SUMMARY_FIELDS;
        return full(base + 1, base + 2);
    }
    public int getSharedFluidCapacity(int row) {
        if (row < 0 || row >= FLUID_SUMMARY_VISIBLE) return 0;
        int base = DATA_FLUID_SUMMARY_START + row * FLUID_SUMMARY_FIELDS;
        return full(base + 3, base + 4);
    }

    public boolean isCraftingEnabled() { return data.get(DATA_CRAFTING_ENABLED) != 0; }
    /**
     * Bit tests on the synced mask; indices outside 0..8 answer false rather than shifting into
     * unrelated bits.
     */
    public boolean isCraftIngredientMissing(int patternSlot) {
        return patternSlot >= 0 && patternSlot < 9
                && (data.get(DATA_CRAFT_MISSING_MASK) & (1 << patternSlot)) != 0;
    }

    public boolean isCraftIngredientProtected(int patternSlot) {
        return patternSlot >= 0 && patternSlot < 9
                && (data.get(DATA_CRAFT_PROTECTED_MASK) & (1 << patternSlot)) != 0;
    }

    /**
     * Decides for each pattern cell whether the craft is short (bit in the missing mask) or
     * possible only by dipping into reserved stock (bit in the protected mask). Each cell also
     * counts earlier cells of the same item, so the third cobblestone cell needs three cobblestone
     * in total. The result is cached per game tick.
     */
    private int craftShortageMasksServer() {
        if (!hasCraftingUpgradeServer()
                || !(controller.getLevel() instanceof ServerLevel level)) return 0;
        long now = level.getGameTime();
        if (cachedCraftMaskTick == now) return cachedCraftMask;
        // Reuses the per-tick core list, so storage is read from the same set of cores the data
        // summary used.
        refreshNetworkSummaryForData();
        int missingMask = 0;
        int protectedMask = 0;
        // Totals per Item, ignoring components, taken from active storage slots and from the
        // player's main inventory list.
        Map<Item, Integer> storedByItem = new HashMap<>();
        Map<Item, Integer> personalByItem = new HashMap<>();
        for (HabitatLogisticsCoreBlockEntity core : cachedMenuCores) {
            for (int slot = 0; slot < core.getActiveSlotCount(); slot++) {
                ItemStack stored = core.getStorage().getStackInSlot(slot);
                if (!stored.isEmpty()) {
                    storedByItem.merge(stored.getItem(), stored.getCount(), Integer::sum);
                }
            }
        }
        for (ItemStack personal : playerInventory.items) {
            if (!personal.isEmpty()) personalByItem.merge(personal.getItem(), personal.getCount(), Integer::sum);
        }
        for (int i = 0; i < 9; i++) {
            ItemStack sample = craftingPattern.getItem(i);
            if (sample.isEmpty()) continue;
            // A cell that stands for a fluid is judged against stored fluid, adding earlier cells
            // of the same fluid: with two cells of 1000 mB each, the second cell needs 2000 mB.
            // The cell is missing if the total falls short, and protected if only the reserve-free
            // amount falls short.
            FluidStack fluid = HabitatStoredFluids.ingredient(sample);
            if (!fluid.isEmpty()) {
                int requiredMb = fluid.getAmount();
                for (int j = 0; j < i; j++) {
                    FluidStack earlier = HabitatStoredFluids.ingredient(craftingPattern.getItem(j));
                    if (FluidStack.isSameFluidSameComponents(fluid, earlier)) {
                        requiredMb += earlier.getAmount();
                    }
                }
                FluidStack cost = fluid.copyWithAmount(requiredMb);
                if (HabitatStoredFluids.total(level, controller, cost) < requiredMb) {
                    missingMask |= 1 << i;
                } else if (HabitatStoredFluids.available(level, controller, cost) < requiredMb) {
                    protectedMask |= 1 << i;
                }
                continue;
            }
            // neededSameItem counts earlier cells with the same Item, neededSameStack those that
            // also match components; both start at 1 for this cell.
            int neededSameItem = 1;
            int neededSameStack = 1;
            for (int j = 0; j < i; j++) {
                ItemStack earlier = craftingPattern.getItem(j);
                if (!earlier.isEmpty() && !HabitatStoredFluids.isFluidIngredient(earlier)
                        && earlier.is(sample.getItem())) {
                    neededSameItem++;
                    if (ItemStack.isSameItemSameComponents(earlier, sample)) neededSameStack++;
                }
            }
            int personalExact = personalCountMatching(sample);
            int storedExact = HabitatLogisticsNetwork.countMatching(level, controller, sample);
            int total = storedByItem.getOrDefault(sample.getItem(), 0)
                    + personalByItem.getOrDefault(sample.getItem(), 0);
            // Missing when either the Item total or the exact-component total cannot cover the
            // cells counted so far.
            if (total < neededSameItem || personalExact + storedExact < neededSameStack) {
                missingMask |= 1 << i;
            } else {
                // Storage minus the keep and life-support hold for this item. Inventory items
                // carry no hold, so they count in full.
                int availableStorage = Math.max(0,
                        storedByItem.getOrDefault(sample.getItem(), 0) - storageKeepFor(sample));
                int available = availableStorage + personalByItem.getOrDefault(sample.getItem(), 0);
                // Protected when the craft only fits by using reserved storage, either by Item or
                // for the exact stack.
                if (available < neededSameItem
                        || personalExact + Math.min(storedExact, availableStorage) < neededSameStack) {
                    protectedMask |= 1 << i;
                }
            }
        }
        // Packs missing into bits 0..8 and protected into bits 9..17, which the data getter splits
        // again.
        cachedCraftMask = missingMask | (protectedMask << 9);
        cachedCraftMaskTick = now;
        return cachedCraftMask;
    }

    private ServerLevel serverLevelForData() {
        return controller != null && controller.getLevel() instanceof ServerLevel level
                ? level : null;
    }

    /**
     * Per-tick cached crafting core used by data reads; actions use autoCore instead so they see
     * the network as it is now.
     */
    private HabitatLogisticsCoreBlockEntity autoCoreForData() {
        refreshNetworkSummaryForData();
        return cachedCraftingCore;
    }

    /**
     * First core in network order with the crafting upgrade, looked up fresh on every call; null
     * without a level or controller.
     */
    private HabitatLogisticsCoreBlockEntity autoCore(ServerLevel level) {
        if (level == null || controller == null) return null;
        for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
            if (core.hasCraftingUpgrade()) return core;
        }
        return null;
    }

    public int getPopupStage() { return data.get(DATA_POPUP_STAGE); }
    public int getPopupQuantity() { return data.get(DATA_POPUP_QUANTITY); }
    public int getPreviewCount() { return data.get(DATA_PREVIEW_COUNT); }
    public int getPreviewPage() { return data.get(DATA_PREVIEW_PAGE); }
    public int getPreviewPages() { return data.get(DATA_PREVIEW_PAGES); }
    public boolean isPreviewComplete() { return data.get(DATA_PREVIEW_COMPLETE) != 0; }
    public boolean needsPreviewWaiver() { return data.get(DATA_PREVIEW_WAIVER_NEEDED) != 0; }
    public boolean isPreviewWaiverAccepted() { return data.get(DATA_PREVIEW_WAIVER_ACCEPTED) != 0; }
    public int getPreviewBatches() { return data.get(DATA_PREVIEW_BATCHES); }
    public int getPreviewSteps() { return data.get(DATA_PREVIEW_STEPS); }
    /**
     * Depth of a visible preview line, or 0 for indices outside the ten lines.
     */
    public int getPreviewDepth(int index) {
        return index >= 0 && index < PREVIEW_MAX_LINES ? data.get(DATA_PREVIEW_DEPTHS + index) : 0;
    }
    public int getPreviewWater() { return data.get(DATA_PREVIEW_WATER); }
    public boolean isPreviewMachine() { return data.get(DATA_PREVIEW_MACHINE) != 0; }
    /**
     * Index 0 is the popup result and 1..10 are the items of the visible plan lines, read from the
     * synced preview slots.
     */
    public ItemStack getPreviewItem(int index) {
        return index >= 0 && index < PREVIEW_MAX_LINES + 1
                ? slots.get(PREVIEW_DISPLAY_START + index).getItem() : ItemStack.EMPTY;
    }
    /**
     * Masked to 16 bits. The server clamps every value to 0..Short.MAX_VALUE, so the masked value
     * equals the original.
     */
    public int getPreviewField(int index, int column) {
        return index >= 0 && index < PREVIEW_MAX_LINES && column >= 0 && column <= 3
                ? data.get(DATA_PREVIEW_LINES + index * 4 + column) & 0xFFFF : 0;
    }
    public int getAutoRemaining() { return data.get(DATA_AUTO_REMAINING); }
    public int getAutoInitial() { return data.get(DATA_AUTO_INITIAL); }
    public int getAutoPhase() { return data.get(DATA_AUTO_PHASE); }
    public int getAutoDiagnostic() { return data.get(DATA_AUTO_DIAGNOSTIC); }
    public int getAutoSource() { return data.get(DATA_AUTO_SOURCE); }
    /**
     * The job display readers use the fixed slot layout: target at 155, current at 156, upcoming
     * at 157..159 and history at 160..162.
     */
    public ItemStack getJobTarget() { return slots.get(JOB_DISPLAY_START).getItem(); }
    public ItemStack getJobCurrent() { return slots.get(JOB_DISPLAY_START + 1).getItem(); }
    public ItemStack getJobNext(int index) {
        return index >= 0 && index < 3 ? slots.get(JOB_DISPLAY_START + 2 + index).getItem() : ItemStack.EMPTY;
    }
    public ItemStack getJobCompleted(int index) {
        return index >= 0 && index < JOB_HISTORY_VISIBLE ? slots.get(JOB_DISPLAY_START + 5 + index).getItem() : ItemStack.EMPTY;
    }
    /**
     * Rebuilds a 32-bit history amount from its two halves, masking both against sign extension.
     */
    public int getJobCompletedAmount(int index) {
        return index < 0 || index >= JOB_HISTORY_VISIBLE ? 0
                : (data.get(DATA_JOB_HISTORY_QTY_START + index) & 0xFFFF)
                | ((data.get(DATA_JOB_HISTORY_QTY_HI_START + index) & 0xFFFF) << 16);
    }
    /**
     * True when the history entry's kind flag is set, which refreshJobSlots derives from the
     * step's received flag.
     */
    public boolean isJobCompletedReceived(int index) {
        return index >= 0 && index < JOB_HISTORY_VISIBLE
                && data.get(DATA_JOB_HISTORY_KIND_START + index) != 0;
    }
    public int getJobHistoryPage() { return data.get(DATA_JOB_HISTORY_PAGE); }
    public int getJobHistoryPages() { return data.get(DATA_JOB_HISTORY_PAGES); }
    /**
     * Number of completed steps on the cached crafting core, or 0 when there is none.
     */
    private int jobHistorySize() {
        HabitatLogisticsCoreBlockEntity core = autoCoreForData();
        return core == null ? 0 : core.autoCompleted().size();
    }
    public boolean isJobsTab() { return data.get(DATA_TAB) == 2; }
    public boolean isFluidTab() { return data.get(DATA_TAB) == 3; }
    public boolean isCatalogTab() { return data.get(DATA_TAB) == 1; }

    /**
     * Fills the job display from the current crafting core. The target shows whenever the core has
     * a summary; the current and upcoming steps show only while work remains. History is shown
     * newest first, three per page, with amounts and kinds written to the arrays the data reads.
     */
    private void refreshJobSlots(ServerLevel level) {
        HabitatLogisticsCoreBlockEntity core = autoCore(level);
        boolean show = core != null && core.hasAutoSummary();
        boolean active = show && core.autoRemaining() > 0;
        jobPreview.setItem(0, show ? core.autoTarget() : ItemStack.EMPTY);
        jobPreview.setItem(1, active ? core.autoCurrent() : ItemStack.EMPTY);
        List<ItemStack> next = active ? core.autoUpcoming() : List.of();
        for (int i = 0; i < 3; i++) {
            jobPreview.setItem(i + 2, i < next.size() ? next.get(i).copyWithCount(1) : ItemStack.EMPTY);
        }
        List<HabitatLogisticsCoreBlockEntity.CompletedStep> completed =
                show ? core.autoCompleted() : List.of();
        // Clamps the page to the last one that exists: with 7 completed steps the last page is (7
        // - 1) / 3 = 2, and an empty history gives page 0.
        jobHistoryPage = Math.min(jobHistoryPage, Math.max(0, (completed.size() - 1) / JOB_HISTORY_VISIBLE));
        for (int i = 0; i < JOB_HISTORY_VISIBLE; i++) {
            // Counts back from the newest entry: with 7 steps, page 1 and row 0 give index 7 - 1 -
            // 3 - 0 = 3. A negative index leaves the row empty.
            int index = completed.size() - 1 - jobHistoryPage * JOB_HISTORY_VISIBLE - i;
            HabitatLogisticsCoreBlockEntity.CompletedStep step =
                    index >= 0 ? completed.get(index) : null;
            jobPreview.setItem(5 + i, step == null ? ItemStack.EMPTY : step.item().copyWithCount(1));
            jobHistoryAmounts[i] = step == null ? 0 : step.count();
            jobHistoryKinds[i] = step != null && step.received() ? 1 : 0;
        }
    }

    /**
     * Rebuilds the plan shown in the jobs view from the job the crafting core is running. Machine
     * sources 2 and 3 use the machine tree; other jobs need a stored recipe and a full nine-cell
     * pattern. The plan is always redisplayed from page 0, empty if nothing could be planned.
     */
    private void refreshJobPlan(ServerLevel level) {
        HabitatLogisticsCoreBlockEntity core = autoCore(level);
        previewAllLines = List.of();
        previewPage = 0;
        previewMachine = 1;
        previewComplete = false;
        if (core == null || core.autoTarget().isEmpty() || controller == null) {
            showPreviewPage();
            return;
        }
        HabitatAutocrafting.CraftPreview plan = null;
        if (core.autoMachineSource() == 2
                || core.autoMachineSource() == 3) {
            // Plans for the remaining amount, at least 1, with the same reserve permission the
            // running job uses.
            plan = HabitatAutocrafting.previewMachineTree(level, controller,
                    core.autoMachineProduct(), Math.max(1, core.autoRemaining()),
                    core.autoMachineSource(), core.autoUsesReserved());
        } else if (core.autoRecipeId() != null && core.autoPattern().size() == 9) {
            // The recipe is looked up again by id; if it no longer exists or is not a crafting
            // recipe, no plan is shown.
            RecipeHolder<?> raw = level.getRecipeManager().byKey(core.autoRecipeId()).orElse(null);
            if (raw != null && raw.value() instanceof CraftingRecipe recipe) {
                // The instanceof check just above guarantees the value is a CraftingRecipe, which
                // previewCraftTree needs in the typed holder.
                @SuppressWarnings("unchecked")
                RecipeHolder<CraftingRecipe> typed = (RecipeHolder<CraftingRecipe>) raw;
                plan = HabitatAutocrafting.previewCraftTree(level, controller, typed,
                        core.autoPattern(), Math.max(1, core.autoRemaining()),
                        core.autoUsesReserved());
            }
        }
        if (plan != null) {
            previewAllLines = plan.lines();
            previewComplete = plan.complete();
        }
        showPreviewPage();
    }

    public int getCatalogPage() { return data.get(DATA_CATALOG_PAGE); }
    public int getCatalogPages() { return data.get(DATA_CATALOG_PAGES); }
    public int getCatalogCategory() { return data.get(DATA_CATALOG_CATEGORY); }
    public int getCatalogQuantity() { return data.get(DATA_CATALOG_QUANTITY); }
    public int getCatalogSource() { return data.get(DATA_CATALOG_SOURCE); }
    public ItemStack getCatalogSelection() {
        return slots.get(CATALOG_SELECTED_SLOT).getItem();
    }


    /**
     * Crafting is available only with at least one logistics module installed, at least one active
     * storage slot and a core carrying the crafting upgrade. The last two come from the per-tick
     * summary.
     */
    private boolean hasCraftingUpgradeServer() {
        if (controller == null || !(controller.getLevel() instanceof ServerLevel)) return false;
        refreshNetworkSummaryForData();
        return controller.getInstalledLogisticsModuleCount() > 0
                && cachedTotalSlots > 0
                && cachedCraftingCore != null;
    }

    /**
     * One catalog row. source is 2 for workshop machine outputs, 3 for processing interface
     * outputs and 4 for saved patterns. recipe, grid and savedIndex are filled only for saved
     * patterns; savedIndex is -1 otherwise.
     */
    private record CatalogEntry(ItemStack result, int source, ResourceLocation recipe,
                                List<ItemStack> grid, int savedIndex) {
    }

    /**
     * Rebuilds the catalog for the craftables tab from the enabled categories, filters it by the
     * search text, sorts it and tries to keep the current selection. Machine outputs are keyed by
     * source and item id, so duplicates collapse. Saved patterns are keyed by their index, so two
     * patterns with the same result both appear.
     */
    private void refreshCatalog(ServerLevel level) {
        if (catalogTab != 1 || !hasCraftingUpgradeServer()) return;
        Map<String, CatalogEntry> entries = new LinkedHashMap<>();
        if (catalogCategory == 0 || catalogCategory == 2) {
            for (ItemStack result : WorkshopMachineBlockEntity.availableCraftableOutputs(level, controller)) {
                String key = "2:" + BuiltInRegistries.ITEM.getKey(result.getItem());
                entries.putIfAbsent(key, new CatalogEntry(result.copy(), 2, null, List.of(), -1));
            }
        }
        if (catalogCategory == 0 || catalogCategory == 3) {
            for (ItemStack result : WorkshopMachineInterfaceBlockEntity
                    .availableCraftableOutputs(level, controller)) {
                String key = "3:" + BuiltInRegistries.ITEM.getKey(result.getItem());
                entries.putIfAbsent(key, new CatalogEntry(result.copy(), 3, null, List.of(), -1));
            }
        }
        if (catalogCategory == 0 || catalogCategory == 1) {
            HabitatLogisticsCoreBlockEntity sourceCore = autoCore(level);
            if (sourceCore != null) {
                List<HabitatLogisticsCoreBlockEntity.SavedCraftingPattern> saved =
                        sourceCore.getSavedCraftingPatterns();
                for (int index = 0; index < saved.size(); index++) {
                    var pattern = saved.get(index);
                    RecipeHolder<?> holder = level.getRecipeManager().byKey(pattern.recipeId()).orElse(null);
                    if (holder == null || !(holder.value() instanceof CraftingRecipe recipe)) continue;
                    List<ItemStack> grid = pattern.grid();
                    // Each saved pattern is checked against the current recipe; a pattern that no
                    // longer matches, fails to assemble or throws is skipped rather than listed.
                    CraftingInput input = CraftingInput.of(3, 3, grid);
                    ItemStack result;
                    try {
                        if (!recipe.matches(input, level)) continue;
                        result = recipe.assemble(input, level.registryAccess());
                    } catch (RuntimeException invalidRecipe) {
                        continue;
                    }
                    if (!result.isEmpty()) {
                        entries.put("4:" + index, new CatalogEntry(result.copy(), 4, pattern.recipeId(), grid, index));
                    }
                }
            }
        }

        // An entry stays if the lowercased display name or the item's registry id contains the
        // lowercased query; an empty query keeps everything.
        String query = searchText.toLowerCase(Locale.ROOT);
        List<CatalogEntry> sorted = new ArrayList<>();
        for (CatalogEntry entry : entries.values()) {
            if (!query.isEmpty()
                    && !entry.result().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
                    && !BuiltInRegistries.ITEM.getKey(entry.result().getItem()).toString().contains(query)) continue;
            sorted.add(entry);
        }
        // Sorted by display name ignoring case, then by source, so machine, interface and saved
        // entries with the same name sit in a fixed order.
        sorted.sort(Comparator.comparing((CatalogEntry e) -> e.result().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(CatalogEntry::source));
        // Remembers the selected result and source before clearing, then selects the first new
        // entry with the same source and the same item and components, or none.
        ItemStack previouslySelected = catalogSelection >= 0 && catalogSelection < catalog.size()
                ? catalog.get(catalogSelection).result() : ItemStack.EMPTY;
        int previousSource = catalogSelection >= 0 && catalogSelection < catalog.size()
                ? catalog.get(catalogSelection).source() : 0;
        catalog.clear();
        catalog.addAll(sorted);
        catalogSelection = -1;
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).source() == previousSource
                    && ItemStack.isSameItemSameComponents(catalog.get(i).result(), previouslySelected)) {
                catalogSelection = i;
                break;
            }
        }
        // Keeps the page within the new list: 60 entries give a last page of (60 - 1) / 54 = 1,
        // and an empty list gives page 0.
        catalogPage = Math.min(catalogPage, Math.max(0, (catalog.size() - 1) / VISIBLE_SLOTS));
        updateCatalogSlots();
        lastCatalogRefresh = level.getGameTime();
    }

    /**
     * Copies one page of the catalog into the 54 cells and refreshes the selected-item slot; on
     * page 1, cell 0 shows catalog entry 54.
     */
    private void updateCatalogSlots() {
        for (int i = 0; i < VISIBLE_SLOTS; i++) {
            int index = catalogPage * VISIBLE_SLOTS + i;
            catalogView.setItem(i, index < catalog.size() ? catalog.get(index).result().copyWithCount(1) : ItemStack.EMPTY);
        }
        catalogSelectedPreview.setItem(0, catalogSelection >= 0 && catalogSelection < catalog.size()
                ? catalog.get(catalogSelection).result().copyWithCount(1) : ItemStack.EMPTY);
    }

    /**
     * Returns all popup state to stage 0 and empties the result and line slots, so the client sees
     * no leftover plan.
     */
    private void clearCraftPopup() {
        popupStage = 0;
        previewEntry = null;
        previewRecipe = null;
        previewAllLines = List.of();
        previewPage = 0;
        previewGrid = List.of();
        previewResult = ItemStack.EMPTY;
        previewWaiverAccepted = false;
        previewWaiverNeeded = false;
        previewCount = 0;
        previewComplete = false;
        previewMachine = 0;
        previewWater = 0;
        previewSteps = 0;
        previewBatches = 0;
        for (int i = 0; i < PREVIEW_MAX_LINES; i++) {
            previewDisplay.setItem(i + 1, ItemStack.EMPTY);
            Arrays.fill(previewCounts[i], 0);
            previewDepths[i] = 0;
        }
        previewDisplay.setItem(0, ItemStack.EMPTY);
    }

    /**
     * Opens the quantity step. A manual popup takes the ghost pattern, which must match a recipe
     * with a non-empty result. Otherwise the current catalog selection is used, and only
     * saved-pattern entries bring a recipe and grid. The popup is cleared first, so any early
     * return leaves it closed.
     */
    private void openCraftPopup(ServerLevel level, int amount, boolean manual) {
        if (!hasCraftingUpgradeServer()) return;
        clearCraftPopup();
        if (manual) {
            List<ItemStack> grid = craftPattern();
            RecipeHolder<CraftingRecipe> recipe = matchingRecipe(level, grid);
            if (recipe == null) return;
            ItemStack result = recipe.value().assemble(CraftingInput.of(3, 3, grid), level.registryAccess());
            if (result.isEmpty()) return;
            previewRecipe = recipe.id();
            previewGrid = List.copyOf(grid);
            previewResult = result.copyWithCount(1);
        } else {
            if (catalogSelection < 0 || catalogSelection >= catalog.size()) return;
            previewEntry = catalog.get(catalogSelection);
            previewResult = previewEntry.result().copyWithCount(1);
            if (previewEntry.source() == 4) {
                previewRecipe = previewEntry.recipe();
                previewGrid = List.copyOf(previewEntry.grid());
            }
        }
        previewDisplay.setItem(0, previewResult.copy());
        // The quantity is clamped to 1..64 whatever the caller passed.
        popupQuantity = Math.max(1, Math.min(64, amount));
        popupStage = 1;
    }

    /**
     * Appends one line to the visible page, ignoring empty items and anything past ten lines.
     * Counts are clamped to 0..Short.MAX_VALUE and depth to 0..8, so they survive the 16-bit sync
     * and the client's masking.
     */
    private void addPreviewLine(ItemStack item, int need, int have, int held, int produced, int depth) {
        if (item.isEmpty() || previewCount >= PREVIEW_MAX_LINES) return;
        int row = previewCount++;
        previewDisplay.setItem(row + 1, item.copyWithCount(1));
        previewCounts[row][0] = Math.max(0, Math.min(Short.MAX_VALUE, need));
        previewCounts[row][1] = Math.max(0, Math.min(Short.MAX_VALUE, have));
        previewCounts[row][2] = Math.max(0, Math.min(Short.MAX_VALUE, held));
        previewCounts[row][3] = Math.max(0, Math.min(Short.MAX_VALUE, produced));
        previewDepths[row] = Math.max(0, Math.min(8, depth));
    }

    private void showPreviewPage() {
        previewCount = 0;
        for (int i = 0; i < PREVIEW_MAX_LINES; i++) {
            previewDisplay.setItem(i + 1, ItemStack.EMPTY);
            Arrays.fill(previewCounts[i], 0);
            previewDepths[i] = 0;
        }
        int pageSize = popupStage == 3 ? JOB_PLAN_ROWS : PREVIEW_MAX_LINES;
        int start = previewPage * pageSize;
        for (int i = start; i < Math.min(start + pageSize, previewAllLines.size()); i++) {
            HabitatAutocrafting.PreviewLine line = previewAllLines.get(i);
            addPreviewLine(line.item(), line.needed(), line.available(), line.protectedCount(),
                    line.produced(), line.depth());
        }
    }

    /**
     * Recomputes the plan for the open popup from the world as it is now, discarding the old one.
     * It runs on Next, on Refresh and again on Confirm.
     */
    private void refreshPopupPlan(ServerLevel level) {
        previewMachine = 0;
        previewWater = 0;
        previewSteps = 0;
        previewBatches = 0;
        previewCount = 0;
        previewAllLines = List.of();
        previewPage = 0;
        previewComplete = false;
        previewWaiverNeeded = false;
        for (int i = 0; i < PREVIEW_MAX_LINES; i++) {
            previewDisplay.setItem(i + 1, ItemStack.EMPTY);
            Arrays.fill(previewCounts[i], 0);
            previewDepths[i] = 0;
        }
        if (previewResult.isEmpty()) return;
        // Recipe path: the recipe must still exist, still match the stored grid and still assemble
        // the same result; otherwise the plan stays empty and incomplete.
        if (previewRecipe != null) {
            RecipeHolder<?> raw = level.getRecipeManager().byKey(previewRecipe).orElse(null);
            if (raw == null || !(raw.value() instanceof CraftingRecipe recipe)
                    || !recipe.matches(CraftingInput.of(3, 3, previewGrid), level)) return;
            ItemStack output = recipe.assemble(CraftingInput.of(3, 3, previewGrid), level.registryAccess());
            if (output.isEmpty() || !ItemStack.isSameItemSameComponents(output, previewResult)) return;
            // Ceiling division of the quantity by the output size: 10 items from a recipe that
            // makes 4 need (10 + 3) / 4 = 3 batches.
            int batches = (popupQuantity + output.getCount() - 1) / output.getCount();
            if (batches > 64) return;
            @SuppressWarnings("unchecked")
            RecipeHolder<CraftingRecipe> typed = (RecipeHolder<CraftingRecipe>) raw;
            // Two previews are taken and combined. complete needs both to be complete, steps and
            // water take the larger value, a waiver is needed if either one needs protected stock,
            // and the lines come from the tree.
            HabitatAutocrafting.CraftPreview executable = HabitatAutocrafting.preview(level, controller, typed,
                    previewGrid, batches, true);
            HabitatAutocrafting.CraftPreview tree = HabitatAutocrafting.previewCraftTree(level, controller, typed,
                    previewGrid, batches, true);
            previewMachine = 1;
            previewComplete = executable.complete() && tree.complete();
            previewBatches = batches;
            previewSteps = Math.max(executable.subcrafts(), tree.subcrafts());
            previewWater = Math.max(executable.waterMb(), tree.waterMb());
            previewWaiverNeeded = executable.protectedRequired() || tree.protectedRequired();
            previewAllLines = tree.lines();
        } else if (previewEntry != null) {
            previewMachine = 1;
            HabitatAutocrafting.CraftPreview plan = HabitatAutocrafting.previewMachineTree(level, controller,
                    previewResult.copyWithCount(1), popupQuantity, previewEntry.source(), true);
            previewComplete = plan.complete();
            previewBatches = plan.simulatedBatches();
            previewSteps = plan.subcrafts();
            previewWater = plan.waterMb();
            previewWaiverNeeded = plan.protectedRequired();
            previewAllLines = plan.lines();
        }
        showPreviewPage();
    }

    /**
     * Handles the popup and jobs-view buttons. Open, Jobs and Close work in any stage; the others
     * work only in the stage they belong to. Returns false for ids that do not apply to the
     * current stage, and broadcasts after every handled one.
     */
    private boolean clickPreviewButton(ServerLevel level, Player player, int id) {
        if (!hasCraftingUpgradeServer()) return false;
        if (id == PREVIEW_OPEN_BUTTON) {
            // On the storage tab the popup is built from the ghost pattern; on other tabs it is
            // built from the catalog selection.
            openCraftPopup(level, catalogQuantity, catalogTab == 0);
        } else if (id == PREVIEW_JOBS_BUTTON) {
            catalogTab = 2;
            jobHistoryPage = 0;
            popupStage = 3;
            refreshJobSlots(level);
            refreshJobPlan(level);
        } else if (id == PREVIEW_CLOSE_BUTTON) {
            clearCraftPopup();
        } else if (popupStage == 1) {
            if (id == PREVIEW_MINUS_BUTTON) popupQuantity = Math.max(1, popupQuantity - 1);
            else if (id == PREVIEW_PLUS_BUTTON) popupQuantity = Math.min(64, popupQuantity + 1);
            else if (id == PREVIEW_ONE_BUTTON) popupQuantity = 1;
            else if (id == PREVIEW_STACK_BUTTON) popupQuantity = 64;
            else if (id == PREVIEW_NEXT_BUTTON) {
                popupStage = 2;
                refreshPopupPlan(level);
            }
            else return false;
        } else if (popupStage == 2) {
            if (id == PREVIEW_BACK_BUTTON) {
                popupStage = 1;
                previewWaiverAccepted = false;
            } else if (id == PREVIEW_WAIVER_BUTTON) {
                if (previewWaiverNeeded) previewWaiverAccepted = !previewWaiverAccepted;
            } else if (id == PREVIEW_REFRESH_BUTTON) {
                previewWaiverAccepted = false;
                refreshPopupPlan(level);
            } else if (id == PREVIEW_PAGE_OLDER || id == PREVIEW_PAGE_NEWER) {
                // Clamps paging to the plan: 25 lines give a last page of (25 - 1) / 10 = 2.
                int last = Math.max(0, (previewAllLines.size() - 1) / PREVIEW_MAX_LINES);
                previewPage = Math.max(0, Math.min(last, previewPage + (id == PREVIEW_PAGE_NEWER ? 1 : -1)));
                showPreviewPage();
            } else if (id == PREVIEW_CONFIRM_BUTTON) {
                // Replans first, so the job is checked against current stock rather than the plan
                // the player looked at; this also recomputes whether a waiver is needed.
                refreshPopupPlan(level);
                if (previewWaiverNeeded && !previewWaiverAccepted) {
                    player.displayClientMessage(Component.literal(
                            "This job requires protected stock. Check the one-job override before confirming."), true);
                    broadcastChanges();
                    return true;
                }
                // Confirm is refused when there is no crafting core, or while that core still has
                // work remaining.
                HabitatLogisticsCoreBlockEntity core = autoCore(level);
                if (core == null || core.autoRemaining() > 0) {
                    player.displayClientMessage(Component.literal(
                            "A job is already running; finish or cancel it first."), true);
                    broadcastChanges();
                    return true;
                }
                boolean queued = false;
                if (previewRecipe != null && previewBatches > 0) {
                    // The reserve override is passed only when a waiver was both needed and
                    // accepted.
                    queued = core.scheduleAutoCraft(previewRecipe, previewGrid, previewBatches,
                            previewWaiverAccepted && previewWaiverNeeded);
                } else if (previewEntry != null && previewMachine != 0) {
                    queued = core.scheduleMachineProduct(level, controller, previewResult.copyWithCount(1),
                            popupQuantity, previewEntry.source(), previewWaiverAccepted && previewWaiverNeeded);
                }
                // After queuing, the menu moves to the jobs view so the player sees progress.
                if (queued) {
                    player.displayClientMessage(Component.literal(
                            "Autocrafting queued. Open Jobs for the real completed-step history."), true);
                    catalogTab = 2;
                    popupStage = 3;
                    jobHistoryPage = 0;
                    refreshJobSlots(level);
                    refreshJobPlan(level);
                } else {
                    player.displayClientMessage(Component.literal(
                            "Could not queue this recipe. Refresh the plan or check the machine."), true);
                }
            }
            else return false;
        } else if (popupStage == 3) {
            // Jobs view: cancel the running job, page the plan by 7 rows, or page the history,
            // where Older moves to higher page numbers because page 0 holds the newest steps.
            if (id == PREVIEW_JOBS_CANCEL) {
                HabitatLogisticsCoreBlockEntity core = autoCore(level);
                if (core != null) core.cancelAutoCraft();
                refreshJobSlots(level);
            } else if (id == PREVIEW_PAGE_OLDER || id == PREVIEW_PAGE_NEWER) {
                int max = Math.max(0, (previewAllLines.size() - 1) / JOB_PLAN_ROWS);
                previewPage = Math.max(0, Math.min(max, previewPage + (id == PREVIEW_PAGE_NEWER ? 1 : -1)));
                showPreviewPage();
            } else if (id == PREVIEW_HISTORY_OLDER || id == PREVIEW_HISTORY_NEWER) {
                int max = Math.max(0, (jobHistorySize() - 1) / JOB_HISTORY_VISIBLE);
                jobHistoryPage = Math.max(0, Math.min(max,
                        jobHistoryPage + (id == PREVIEW_HISTORY_OLDER ? 1 : -1)));
                refreshJobSlots(level);
            }
            else return false;
        } else return false;
        broadcastChanges();
        return true;
    }

    private void requestCatalogEntry(ServerLevel level, Player player) {
        if (catalogSelection < 0 || catalogSelection >= catalog.size()) return;
        CatalogEntry entry = catalog.get(catalogSelection);
        HabitatLogisticsCoreBlockEntity core = autoCore(level);
        if (core == null || core.autoRemaining() > 0) {
            player.displayClientMessage(Component.literal(
                    "Autocrafting is busy. Finish or cancel the active job first."), true);
            return;
        }
        if (entry.source() == 4) {
            RecipeHolder<?> current = level.getRecipeManager().byKey(entry.recipe()).orElse(null);
            if (current == null || !(current.value() instanceof CraftingRecipe recipe)
                    || !recipe.matches(CraftingInput.of(3, 3, entry.grid()), level)) return;
            ItemStack result = recipe.assemble(CraftingInput.of(3, 3, entry.grid()), level.registryAccess());
            if (result.isEmpty() || !ItemStack.isSameItemSameComponents(result, entry.result())) return;
            int batches = Math.min(64, (catalogQuantity + result.getCount() - 1) / result.getCount());
            if (!core.scheduleAutoCraft(entry.recipe(), entry.grid(), batches)) return;
        } else {
            ItemStack product = entry.result().copyWithCount(1);
            boolean available = entry.source() == 2
                    ? WorkshopMachineBlockEntity.hasProducer(level, controller, product)
                    : WorkshopMachineInterfaceBlockEntity.hasMatchingInterface(level, controller, product);
            if (!available) {
                player.displayClientMessage(Component.literal(
                        "Machine/processing channel unavailable: check Workshop, network link and FE."), true);
                return;
            }
            if (!core.scheduleMachineProduct(level, controller, product,
                    catalogQuantity, entry.source())) return;
        }
        player.displayClientMessage(Component.literal(
                "Autocrafting queued: " + entry.result().getHoverName().getString()
                        + " (" + catalogQuantity + " requested). Output goes to shared storage."), true);
    }

    /**
     * Without a controller the menu stays open. Wireless access needs an intact controller with a
     * logistics module and active storage, and then either a universal card or the same level
     * within 128 blocks of the controller's centre. Otherwise the terminal must still be in the
     * network and the player within 8 blocks of its centre, since 64 is 8 squared.
     */
    @Override
    public boolean stillValid(Player player) {
        if (controller == null) return true;
        if (wirelessAccess) {
            BlockPos controllerPos = controller.getBlockPos();
            double range = 128.0;
            boolean universalRange = controller.getLevel() instanceof ServerLevel
                    && controller.hasUniversalNetworkCard();
            return !controller.isRemoved() && controller.getInstalledLogisticsModuleCount() > 0
                    && getTotalSlotsServer() > 0
                    && (universalRange
                    || (controller.getLevel() == player.level()
                    && player.distanceToSqr(controllerPos.getX() + 0.5, controllerPos.getY() + 0.5,
                    controllerPos.getZ() + 0.5) <= range * range));
        }
        return !controller.isRemoved()
                && controller.containsNetworkBlockPosition(terminalPos)
                && player.distanceToSqr(terminalPos.getX() + 0.5, terminalPos.getY() + 0.5, terminalPos.getZ() + 0.5) <= 64.0;
    }

    /**
     * Dispatches button ids in a fixed order: popup ids first, then nothing else while a popup is
     * open, then search, tabs and tab-specific ids, then the shared ids. Returns true when an id
     * was handled. A menu without a controller or server level, or a player failing stillValid,
     * always gets false.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (controller == null || !(controller.getLevel() instanceof ServerLevel serverLevel)) return false;
        if (!stillValid(player)) return false;
        if (id >= PREVIEW_OPEN_BUTTON && id <= PREVIEW_PAGE_NEWER) return clickPreviewButton(serverLevel, player, id);
        // While the popup or jobs view is open, every non-popup id is refused.
        if (popupStage != 0) return false;
        if ((id == SEARCH_CLEAR_BUTTON || id == SEARCH_BACKSPACE_BUTTON
                || (id >= SEARCH_CHAR_BUTTON + 32 && id <= SEARCH_CHAR_BUTTON + 126))
                && stillValid(player)) {
            if (id == SEARCH_CLEAR_BUTTON) searchText = "";
            else if (id == SEARCH_BACKSPACE_BUTTON) {
                if (!searchText.isEmpty()) searchText = searchText.substring(0, searchText.length() - 1);
            } else if (searchText.length() < SEARCH_MAX_LENGTH) {
                // Appends the character whose code is id - 7000; characters beyond the 48th are
                // ignored.
                searchText = searchText + (char) (id - SEARCH_CHAR_BUTTON);
            }
            // Any search edit resets the view to row 0 and rebuilds the order with the new text,
            // and rebuilds the catalog too when it is shown.
            searchRevision = (searchRevision + 1) % 30_000;
            firstRow = 0;
            if (networkHandler != null) {
                networkHandler.setFirstRow(0);
                networkHandler.rebuildOrder(serverLevel, sortMode, sortDescending, searchText);
            }
            if (catalogTab == 1) refreshCatalog(serverLevel);
            broadcastChanges();
            return true;
        }
        if (stillValid(player)) {
            // The storage and fluid tabs are always available; craftables and jobs need the
            // crafting upgrade.
            if (id == TAB_STORAGE_BUTTON || id == TAB_FLUIDS_BUTTON
                    || ((id == TAB_CRAFTABLES_BUTTON || id == TAB_JOBS_BUTTON)
                    && hasCraftingUpgradeServer())) {
                catalogTab = id == TAB_FLUIDS_BUTTON ? 3 : id == TAB_JOBS_BUTTON ? 2
                        : id == TAB_CRAFTABLES_BUTTON ? 1 : 0;
                if (catalogTab != 3) fluidPage = 0;
                // Entering craftables starts at page 0 with a fresh catalog; entering jobs opens
                // the jobs view at the newest history page.
                if (catalogTab == 1) { catalogPage = 0; refreshCatalog(serverLevel); }
                if (catalogTab == 2) {
                    jobHistoryPage = 0;
                    popupStage = 3;
                    refreshJobSlots(serverLevel);
                    refreshJobPlan(serverLevel);
                } else if (catalogTab == 3) {
                    popupStage = 0;
                    // Clamps the fluid page to the current summary count, with at least 1 page.
                    int pages = Math.max(1, (fluidSummaries().size()
                            + FLUID_SUMMARY_VISIBLE - 1) / FLUID_SUMMARY_VISIBLE);
                    fluidPage = Math.max(0, Math.min(fluidPage, pages - 1));
                }
                broadcastChanges();
                return true;
            }
            // On the fluid tab only the fluid paging ids apply. 36 summaries give 2 pages, and
            // paging stops at 0 and at the last page.
            if (catalogTab == 3) {
                if (id != FLUID_PREV_BUTTON && id != FLUID_NEXT_BUTTON) return false;
                int pages = Math.max(1, (fluidSummaries().size()
                        + FLUID_SUMMARY_VISIBLE - 1) / FLUID_SUMMARY_VISIBLE);
                fluidPage = Math.max(0, Math.min(pages - 1,
                        fluidPage + (id == FLUID_PREV_BUTTON ? -1 : 1)));
                broadcastChanges();
                return true;
            }
            // The craftables and jobs tabs stop responding if the crafting upgrade goes away while
            // they are open.
            if (catalogTab != 0 && !hasCraftingUpgradeServer()) return false;
            if (catalogTab == 2) {
                if (id == JOB_HISTORY_OLDER_BUTTON || id == JOB_HISTORY_NEWER_BUTTON) {
                    // Older increases the page number because page 0 holds the newest steps.
                    int maxPage = Math.max(0, (jobHistorySize() - 1) / JOB_HISTORY_VISIBLE);
                    jobHistoryPage = Math.max(0, Math.min(maxPage,
                            jobHistoryPage + (id == JOB_HISTORY_OLDER_BUTTON ? 1 : -1)));
                    refreshJobSlots(serverLevel);
                    broadcastChanges();
                    return true;
                }
                if (id == AUTO_CANCEL_BUTTON) {
                    HabitatLogisticsCoreBlockEntity core = autoCore(serverLevel);
                    if (core != null) core.cancelAutoCraft();
                    refreshJobSlots(serverLevel);
                    broadcastChanges();
                    return true;
                }
                return false;
            }
            if (catalogTab == 1) {
                if (id >= CATALOG_SELECT_BUTTON && id < CATALOG_SELECT_BUTTON + VISIBLE_SLOTS) {
                    // Maps the clicked cell to an index on the current page. A cell past the end
                    // clears the selection; a valid one opens the craft popup at once with the
                    // current quantity.
                    int selected = catalogPage * VISIBLE_SLOTS + (id - CATALOG_SELECT_BUTTON);
                    catalogSelection = selected < catalog.size() ? selected : -1;
                    updateCatalogSlots();
                    if (catalogSelection >= 0) {
                        openCraftPopup(serverLevel, catalogQuantity, false);
                    }
                    broadcastChanges();
                    return true;
                }
                if (id == CATALOG_PREV_BUTTON) catalogPage = Math.max(0, catalogPage - 1);
                else if (id == CATALOG_NEXT_BUTTON) {
                    catalogPage = Math.min(Math.max(0, (catalog.size() - 1) / VISIBLE_SLOTS), catalogPage + 1);
                } else if (id == CATALOG_CATEGORY_BUTTON) {
                    // Cycles all, saved, workshop machines, processing units and back to all.
                    // refreshCatalog also updates the cells, so the final update below is skipped
                    // for this id.
                    catalogCategory = (catalogCategory + 1) % 4;
                    catalogPage = 0;
                    refreshCatalog(serverLevel);
                }
                else if (id == CATALOG_QTY_LESS_BUTTON) catalogQuantity = Math.max(1, catalogQuantity - 1);
                else if (id == CATALOG_QTY_MORE_BUTTON) catalogQuantity = Math.min(64, catalogQuantity + 1);
                else if (id == CATALOG_QTY_8_BUTTON) catalogQuantity = 8;
                else if (id == CATALOG_QTY_64_BUTTON) catalogQuantity = 64;
                else if (id == CATALOG_REQUEST_BUTTON) openCraftPopup(serverLevel, Math.max(1, catalogQuantity), false);
                else if (id == REMOVE_CRAFT_PATTERN_BUTTON) {
                    if (catalogSelection >= 0 && catalogSelection < catalog.size()) {
                        CatalogEntry entry = catalog.get(catalogSelection);
                        HabitatLogisticsCoreBlockEntity core = autoCore(serverLevel);
                        // Only saved-pattern entries can be removed; the core receives index,
                        // recipe and grid together so it can confirm the entry.
                        if (entry.source() == 4
                                && core != null && core.removeCraftingPattern(entry.savedIndex(),
                                entry.recipe(), entry.grid())) {
                            catalogSelection = -1;
                            refreshCatalog(serverLevel);
                            player.displayClientMessage(Component.literal("Crafting pattern removed."), true);
                        }
                    }
                } else if (id == AUTO_CANCEL_BUTTON) {
                    HabitatLogisticsCoreBlockEntity core = autoCore(serverLevel);
                    if (core != null) core.cancelAutoCraft();
                } else return false;
                if (id != CATALOG_CATEGORY_BUTTON) updateCatalogSlots();
                broadcastChanges();
                return true;
            }
        }
        // Saving requires the storage tab and a pattern that matches a recipe with a non-empty
        // result; the core decides whether a saved-pattern slot is free.
        if (id == SAVE_CRAFT_PATTERN_BUTTON && catalogTab == 0 && stillValid(player)
                && hasCraftingUpgradeServer()) {
            List<ItemStack> grid = craftPattern();
            RecipeHolder<CraftingRecipe> matched = matchingRecipe(serverLevel, grid);
            HabitatLogisticsCoreBlockEntity core = autoCore(serverLevel);
            boolean saved = core != null && matched != null
                    && !matched.value().assemble(CraftingInput.of(3, 3, grid),
                    serverLevel.registryAccess()).isEmpty()
                    && core.saveCraftingPattern(matched.id(), grid);
            player.displayClientMessage(Component.literal(saved
                            ? "Crafting pattern saved! Open CRAFT > SAVED to request it."
                            : "Cannot save: use a valid 3x3 crafting recipe, or free a saved-pattern slot."),
                    true);
            broadcastChanges();
            return true;
        }
        if (id == DEPOSIT_CARRIED_BUTTON && catalogTab == 0 && stillValid(player)) {
            depositCarriedStack(serverLevel);
            broadcastChanges();
            return true;
        }
        // Quick ghost copies from slot 0..89 into the first empty pattern cell, and only with an
        // empty cursor. The id is consumed even when the source is empty or all nine cells are
        // full.
        if (id >= QUICK_GHOST_SOURCE_BUTTON && id < QUICK_GHOST_SOURCE_BUTTON + 90
                && stillValid(player) && hasCraftingUpgradeServer() && getCarried().isEmpty()) {
            Slot source = slots.get(id - QUICK_GHOST_SOURCE_BUTTON);
            if (!source.hasItem()) return true;
            for (int i = 0; i < 9; i++) {
                if (craftingPattern.getItem(i).isEmpty()) {
                    craftingPattern.setItem(i, source.getItem().copyWithCount(1));
                    refreshCraftPreview(serverLevel);
                    broadcastChanges();
                    return true;
                }
            }
            return true;
        }
        if ((id == SORT_MODE_BUTTON || id == SORT_DIRECTION_BUTTON)
                && stillValid(player) && getCarried().isEmpty()) {
            // Sort mode cycles through the five modes; any change rebuilds the order and scrolls
            // back to row 0.
            if (id == SORT_MODE_BUTTON) sortMode = (sortMode + 1) % 5;
            else sortDescending = !sortDescending;
            if (networkHandler != null) {
                networkHandler.rebuildOrder(serverLevel, sortMode, sortDescending, searchText);
                firstRow = 0;
                networkHandler.setFirstRow(0);
            }
            broadcastChanges();
            return true;
        }
        // With a matching pattern, Auto One and Auto Stack open the popup with quantity 1 or 64
        // instead of queuing directly; cancel stops the running job.
        if ((id == AUTO_ONE_BUTTON || id == AUTO_STACK_BUTTON || id == AUTO_CANCEL_BUTTON)
                && stillValid(player) && hasCraftingUpgradeServer()) {
            HabitatLogisticsCoreBlockEntity core = autoCore(serverLevel);
            if (core == null) return false;
            if (id == AUTO_CANCEL_BUTTON) { core.cancelAutoCraft(); broadcastChanges(); return true; }
            List<ItemStack> grid = craftPattern();
            RecipeHolder<CraftingRecipe> recipe = matchingRecipe(serverLevel, grid);
            if (recipe != null) {
                openCraftPopup(serverLevel, id == AUTO_ONE_BUTTON ? 1 : 64, true);
                broadcastChanges();
                return true;
            }
            if (recipe != null && core.scheduleAutoCraft(recipe.id(), grid,
                    id == AUTO_ONE_BUTTON ? 1 : 64)) {
                player.displayClientMessage(Component.literal(
                        "Autocrafting queued. The completed result will be deposited into shared storage."), true);
                broadcastChanges();
                return true;
            }
            player.displayClientMessage(Component.literal(
                    "Autocrafting unavailable: check recipe or cancel the current job."), true);
            return true;
        }
        // Pattern editing and crafting ids need the crafting upgrade and an empty cursor.
        if (hasCraftingUpgradeServer() && stillValid(player) && getCarried().isEmpty()) {
            if (id >= CLEAR_CRAFT_BUTTON && id < CLEAR_CRAFT_BUTTON + 9) {
                craftingPattern.setItem(id - CLEAR_CRAFT_BUTTON, ItemStack.EMPTY);
                refreshCraftPreview(serverLevel);
                broadcastChanges();
                return true;
            }
            // Decodes the assign id into pattern cell and window slot, so 4113 becomes cell 2 and
            // slot 5. An empty source leaves the cell unchanged.
            if (id >= ASSIGN_CRAFT_BUTTON && id < ASSIGN_CRAFT_BUTTON + 9 * VISIBLE_SLOTS) {
                int offset = id - ASSIGN_CRAFT_BUTTON;
                int patternSlot = offset / VISIBLE_SLOTS;
                int sourceSlot = offset % VISIBLE_SLOTS;
                Slot source = slots.get(sourceSlot);
                if (source.hasItem()) {
                    craftingPattern.setItem(patternSlot, source.getItem().copyWithCount(1));
                }
                refreshCraftPreview(serverLevel);
                broadcastChanges();
                return true;
            }
            if (id == CRAFT_BUTTON || id == CRAFT_ALL_BUTTON) {
                if (id == CRAFT_ALL_BUTTON) craftAvailable(serverLevel, player);
                else craftFromStorage(serverLevel, player);
                refreshCraftPreview(serverLevel);
                broadcastChanges();
                return true;
            }
        }
        // Moves one item from slot id - 3000, and only with an empty cursor; the id is consumed
        // either way.
        if (id >= SHIFT_TRANSFER_BUTTON && id < SHIFT_TRANSFER_BUTTON + slots.size()) {
            if (getCarried().isEmpty() && stillValid(player)) {
                transferOneFromSlot(player, id - SHIFT_TRANSFER_BUTTON, serverLevel);
            }
            broadcastChanges();
            return true;
        }
        // 2000 scrolls up one row, 2001 down one row, 2100+ jumps to a row
        if (id == 2000 || id == 2001
                || (id >= SCROLL_TO_ROW_BUTTON && id < SHIFT_TRANSFER_BUTTON)) {
            // Row targets below 0 or past the last full screen are clamped in setFirstRowServer.
            int desired = id == 2000 ? firstRow - 1
                    : id == 2001 ? firstRow + 1
                    : id - SCROLL_TO_ROW_BUTTON;
            setFirstRowServer(desired);
            return true;
        }
        // The reserve ids need active habitat storage: 2020 toggles the reserve, 2025 resets the
        // cursor item's reserve, and 2021..2024 change it by -10, -1, +1 and +10.
        if (id == 2020 && controller.hasActiveHabitatStorage()) {
            controller.toggleLogisticsReserve();
            broadcastChanges();
            return true;
        }
        if (id == 2025 && controller.hasActiveHabitatStorage()) {
            controller.resetLogisticsReserveForItem(getCarried());
            broadcastChanges();
            return true;
        }
        if (id >= 2021 && id <= 2024 && controller.hasActiveHabitatStorage()) {
            switch (id) {
                case 2021 -> controller.changeLogisticsReserveForItem(getCarried(), -10);
                case 2022 -> controller.changeLogisticsReserveForItem(getCarried(), -1);
                case 2023 -> controller.changeLogisticsReserveForItem(getCarried(), 1);
                case 2024 -> controller.changeLogisticsReserveForItem(getCarried(), 10);
                default -> { return false; }
            }
            broadcastChanges();
            return true;
        }
        // Deposits the whole main inventory list into network storage.
        if (id == 2010) {
            depositPlayerInventory(serverLevel, player);
            broadcastChanges();
            return true;
        }
        return false;
    }

    /**
     * Moves exactly one item. The universal card goes whole to the player inventory. From a player
     * slot, one item is removed only if the network accepted all of it. From any other slot, one
     * item is taken only when the inventory has room; if the move still fails it goes back to the
     * source, then to the network, and is dropped as a last resort.
     */
    private void transferOneFromSlot(Player player, int slotId, ServerLevel serverLevel) {
        if (slotId < 0 || slotId >= slots.size() || !controller.hasActiveHabitatStorage()) return;
        Slot source = slots.get(slotId);
        if (!source.hasItem() || !source.mayPickup(player)) return;
        if (slotId == UNIVERSAL_CARD_SLOT) {
            ItemStack card = source.getItem().copy();
            if (!moveItemStackTo(card, PLAYER_INV_START, HOTBAR_END, true)) return;
            source.set(ItemStack.EMPTY);
            source.setChanged();
            return;
        }
        // Player slots 54..89 send their item into the network; every other slot falls to the
        // branch that moves into the inventory.
        if (slotId >= PLAYER_INV_START && slotId < HOTBAR_END) {
            ItemStack one = source.getItem().copy();
            one.setCount(1);
            if (HabitatLogisticsNetwork.insertAny(serverLevel, controller, one, false).isEmpty()) {
                source.remove(1);
                source.setChanged();
                // Compacts network storage right after the change and records the new signature,
                // so the throttled check in broadcastChanges does not repeat it.
                compactOnServer();
            }
        } else {
            ItemStack one = source.getItem().copy();
            one.setCount(1);
            if (!canAcceptInPlayerInventory(one)) return;
            ItemStack extracted = source.remove(1);
            if (extracted.isEmpty()) return;
            if (!moveItemStackTo(extracted, PLAYER_INV_START, HOTBAR_END, true)) {
                ItemStack leftover = source.safeInsert(extracted);
                if (!leftover.isEmpty()) {
                    ItemStack stillLeft = HabitatLogisticsNetwork.insertAny(serverLevel, controller, leftover, false);
                    if (!stillLeft.isEmpty()) player.drop(stillLeft, false);
                }
            }
            source.setChanged();
            compactOnServer();
        }
    }

    /**
     * True if some inventory or hotbar slot that accepts the item is empty, or holds the same item
     * and components below the smaller of the slot and stack limits.
     */
    private boolean canAcceptInPlayerInventory(ItemStack one) {
        for (int i = PLAYER_INV_START; i < HOTBAR_END; i++) {
            Slot destination = slots.get(i);
            if (!destination.mayPlace(one)) continue;
            ItemStack existing = destination.getItem();
            if (existing.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(existing, one)
                    && existing.getCount() < Math.min(destination.getMaxStackSize(one),
                    one.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the requested row between 0 and the last row that still fills the screen, mirrors it
     * to the handler and syncs.
     */
    private void setFirstRowServer(int desiredRow) {
        firstRow = Math.max(0, Math.min(getMaxFirstRowServer(), desiredRow));
        if (networkHandler != null) networkHandler.setFirstRow(firstRow);
        broadcastChanges();
    }

    /**
     * With 20 rows and 6 visible, the last first row is 14; fewer than 6 rows give 0.
     */
    private int getMaxFirstRowServer() {
        return Math.max(0, getTotalRowsServer() - VISIBLE_ROWS);
    }

    /**
     * Pushes the cursor stack into network storage and leaves on the cursor whatever did not fit.
     * Water buckets go slot by slot into each core's storage through insertItem instead of
     * insertAny, stopping once nothing is left.
     */
    private void depositCarriedStack(ServerLevel level) {
        if (controller == null || !controller.hasActiveHabitatStorage()) return;
        ItemStack carried = getCarried();
        if (carried.isEmpty()) return;
        ItemStack remainder;
        if (carried.is(Items.WATER_BUCKET)) {
            remainder = carried.copy();
            for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
                for (int i = 0; i < core.getActiveSlotCount() && !remainder.isEmpty(); i++) {
                    remainder = core.getStorage().insertItem(i, remainder, false);
                }
                if (remainder.isEmpty()) break;
            }
        } else {
            remainder = HabitatLogisticsNetwork.insertAny(level, controller, carried, false);
        }
        setCarried(remainder);
    }

    /**
     * Time and storage signature of the last compaction, compared by compactOnServerIfDirty to
     * skip needless work.
     */
    private long lastCompactionTick = Long.MIN_VALUE;
    private long lastCompactionSignature = Long.MIN_VALUE;

    /**
     * Routes slot clicks. Display slots, popups, the jobs tab and the catalog block most clicks.
     * The craft result crafts instead of being picked up, and the pattern cells are set or cleared
     * as ghosts. A pickup on the storage window with a full cursor deposits the whole stack into
     * the network. Everything else is a vanilla click, flagged by handlingClick.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= JOB_DISPLAY_START && slotId < PREVIEW_DISPLAY_END) return;
        if (popupStage != 0) return;
        // On the jobs tab the storage window and slots 90..154 are inert; player inventory slots
        // still work.
        if (catalogTab == 2 && slotId >= 0
                && (slotId < PLAYER_INV_START || slotId >= GHOST_START && slotId <= CATALOG_END)) {
            return;
        }
        if (slotId >= CATALOG_START && slotId <= CATALOG_END) return;
        if (catalogTab == 1 && slotId >= 0 && slotId < VISIBLE_SLOTS) return;
        if (slotId == CRAFT_PREVIEW_SLOT) {
            if (controller != null && controller.getLevel() instanceof ServerLevel level
                    && stillValid(player) && hasCraftingUpgradeServer()) {
                // A left or right click crafts once onto the cursor; a shift-click crafts up to 64
                // times into the inventory. Either way the preview is refreshed.
                if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) craftFromStorage(level, player, true);
                else if (clickType == ClickType.QUICK_MOVE && button == 0 && getCarried().isEmpty()) {
                    craftAvailable(level, player);
                }
                refreshCraftPreview(level);
                broadcastChanges();
            }
            return;
        }
        if (slotId >= GHOST_START && slotId < GHOST_END) {
            if (controller != null && controller.getLevel() instanceof ServerLevel server
                    && stillValid(player) && hasCraftingUpgradeServer()) {
                int i = slotId - GHOST_START;
                // A right click clears the cell; a left click with a stack on the cursor sets a
                // one-item copy without taking anything from the cursor.
                if (clickType == ClickType.PICKUP && button == 1) craftingPattern.setItem(i, ItemStack.EMPTY);
                else if (clickType == ClickType.PICKUP && button == 0 && !getCarried().isEmpty()) {
                    craftingPattern.setItem(i, getCarried().copyWithCount(1));
                }
                refreshCraftPreview(server);
                broadcastChanges();
            }
            return;
        }
        // The cursor stack goes into any free network storage, not into the clicked slot.
        if (slotId >= 0 && slotId < VISIBLE_SLOTS && clickType == ClickType.PICKUP
                && !getCarried().isEmpty() && controller != null
                && controller.getLevel() instanceof ServerLevel level
                && stillValid(player)) {
            depositCarriedStack(level);
            broadcastChanges();
            return;
        }
        handlingClick = true;
        try {
            super.clicked(slotId, button, clickType, player);
        } finally {
            handlingClick = false;
        }
        // Compacts after every click except the middle of a drag. For QUICK_CRAFT, button & 3
        // equal to 2 marks the end of the drag, and only then does compaction run.
        if (clickType != ClickType.QUICK_CRAFT || (button & 3) == 2) compactOnServer();
    }

    /**
     * Runs the menu's periodic work before the vanilla sync, so the client receives fresh values.
     * On the jobs tab it refreshes the job slots every 5 ticks and the jobs plan every 40 ticks,
     * and on the craftables tab the catalog every 100 ticks. It also clamps the first row, runs
     * throttled compaction, refreshes the craft preview every 5 ticks and refreshes the storage
     * order. None of the refreshes run during a click.
     */
    @Override
    public void broadcastChanges() {
        if (!handlingClick && catalogTab == 2 && controller != null
                && controller.getLevel() instanceof ServerLevel level) {
            if (level.getGameTime() % 5 == 0) refreshJobSlots(level);
            if (popupStage == 3 && level.getGameTime() % 40 == 0) {
                // refreshJobPlan resets to page 0, so the page is saved and then clamped: page 3
                // with 15 plan lines becomes page 2.
                int page = previewPage;
                refreshJobPlan(level);
                previewPage = Math.min(page,
                        Math.max(0, (previewAllLines.size() - 1) / JOB_PLAN_ROWS));
                showPreviewPage();
            }
        }
        if (!handlingClick && catalogTab == 1 && controller != null
                && controller.getLevel() instanceof ServerLevel catalogLevel
                && catalogLevel.getGameTime() - lastCatalogRefresh >= 100L) {
            refreshCatalog(catalogLevel);
        }
        // Storage can shrink between syncs, so the first row is pulled back if it now points past
        // the last screen.
        if (controller != null && firstRow > getMaxFirstRowServer()) {
            firstRow = getMaxFirstRowServer();
            if (networkHandler != null) networkHandler.setFirstRow(firstRow);
        }
        // Compaction waits for an empty cursor.
        if (!handlingClick && getCarried().isEmpty() && controller != null
                && controller.getLevel() instanceof ServerLevel compactLevel) {
            compactOnServerIfDirty(compactLevel);
        }
        if (!handlingClick && controller != null
                && controller.getLevel() instanceof ServerLevel serverLevel
                && serverLevel.getGameTime() % 5L == 0L) {
            refreshCraftPreview(serverLevel);
        }
        // The slot order refreshes only with an empty cursor, which keeps the window stable while
        // the player is carrying a stack.
        if (!handlingClick && getCarried().isEmpty()
                && networkHandler != null && controller != null
                && controller.getLevel() instanceof ServerLevel handlerLevel) {
            networkHandler.refreshOrder(handlerLevel);
        }
        super.broadcastChanges();
    }

    /**
     * Hashes, in core order, each core's position, active slot count and storage revision; a
     * change in any of them, or in the set of cores, almost always changes the value.
     */
    private long storageSignature(ServerLevel level) {
        long signature = 1L;
        for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
            signature = signature * 31L + core.getBlockPos().asLong();
            signature = signature * 31L + core.getActiveSlotCount();
            signature = signature * 31L + core.getStorageRevision();
        }
        return signature;
    }

    /**
     * Compacts at most once every 20 ticks, and only if storage changed since the last compaction.
     * The stored signature is taken after compacting, so compaction's own moves do not count as a
     * change. A time earlier than the last run clears the throttle.
     */
    private void compactOnServerIfDirty(ServerLevel level) {
        long now = level.getGameTime();
        if (lastCompactionTick != Long.MIN_VALUE && now >= lastCompactionTick
                && now - lastCompactionTick < 20L) return;
        lastCompactionTick = now;
        long before = storageSignature(level);
        if (before == lastCompactionSignature) return;
        HabitatLogisticsNetwork.compactStorage(level, controller);
        lastCompactionSignature = storageSignature(level);
    }

    /**
     * Compacts at once and records time and signature, so the throttled check does not repeat the
     * work.
     */
    private void compactOnServer() {
        if (controller == null || !(controller.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        HabitatLogisticsNetwork.compactStorage(serverLevel, controller);
        lastCompactionTick = serverLevel.getGameTime();
        lastCompactionSignature = storageSignature(serverLevel);
    }

    /**
     * Sends every main-inventory stack except water buckets into the network and writes back what
     * was left over. Armour and offhand slots are not in the items list, so they are not touched.
     */
    private void depositPlayerInventory(ServerLevel level, Player player) {
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (stack.isEmpty() || stack.is(Items.WATER_BUCKET)) continue;
            ItemStack remaining = HabitatLogisticsNetwork.insertAny(level, controller, stack, false);
            player.getInventory().items.set(i, remaining);
        }
        player.getInventory().setChanged();
    }

    /**
     * Shift-click handling. Slots from 90 up are refused, except the universal card. Storage
     * window stacks and the card go to the inventory, filling from the hotbar end. A card taken
     * from the inventory goes to the card slot, and any other inventory stack goes into the
     * network. Returns the original stack when the count changed and EMPTY otherwise, which ends
     * the vanilla shift-click loop.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index >= GHOST_START && index != UNIVERSAL_CARD_SLOT) return ItemStack.EMPTY;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem().copy();
        ItemStack stack = slot.getItem();
        if (index < VISIBLE_SLOTS) {
            if (!moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (index == UNIVERSAL_CARD_SLOT) {
            if (!moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (index >= PLAYER_INV_START && index < HOTBAR_END
                && stack.is(PlanetaryTerraforming.UNIVERSAL_NETWORK_CARD.get())) {
            if (!moveItemStackTo(stack, UNIVERSAL_CARD_SLOT, UNIVERSAL_CARD_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (!(controller != null && controller.getLevel() instanceof ServerLevel serverLevel)) {
                return ItemStack.EMPTY;
            }
            ItemStack remaining = HabitatLogisticsNetwork.insertAny(serverLevel, controller, stack, false);
            // The slot's own stack is set to the remainder count in place, which turns the network
            // insert into a removal from the slot.
            stack.setCount(remaining.getCount());
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count means nothing moved, so EMPTY stops the caller from repeating.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Fills the ghost pattern from a recipe id and, if asked, crafts as many as possible. Shaped
     * ingredients are placed row by row using the recipe width and shapeless ones in order, each
     * choosing a candidate the player can supply. The filled grid must resolve back to the same
     * recipe id, or nothing is changed.
     */
    public void fillFromJei(Player player, ResourceLocation recipeId, boolean craftAll) {
        if (!stillValid(player) || !hasCraftingUpgradeServer() || !getCarried().isEmpty()
                || !(controller.getLevel() instanceof ServerLevel level)) return;
        RecipeHolder<?> raw = level.getRecipeManager().byKey(recipeId).orElse(null);
        if (raw == null || !(raw.value() instanceof CraftingRecipe recipe)) return;
        List<Ingredient> ingredients = recipe.getIngredients();
        if (ingredients.isEmpty() || ingredients.size() > 9) return;

        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        if (width < 1 || width > 3) return;
        List<ItemStack> grid = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) grid.add(ItemStack.EMPTY);
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient ingredient = ingredients.get(i);
            if (ingredient.isEmpty()) continue;
            // In a shaped recipe of width 2, ingredient 3 lands at (3 / 2) * 3 + 3 % 2 = 4, the
            // centre cell.
            int dest = recipe instanceof ShapedRecipe ? (i / width) * 3 + (i % width) : i;
            if (dest < 0 || dest >= 9) return;
            ItemStack picked = chooseIngredient(level, ingredient, grid, dest);
            if (picked.isEmpty()) return;
            grid.set(dest, picked);
        }
        RecipeHolder<CraftingRecipe> matched = matchingRecipe(level, grid);
        // If another recipe matches the chosen items first, or nothing matches, the pattern is
        // left untouched.
        if (matched == null || !matched.id().equals(recipeId)) return;
        for (int i = 0; i < 9; i++) craftingPattern.setItem(i, grid.get(i));
        refreshCraftPreview(level);
        if (craftAll) craftAvailable(level, player);
        refreshCraftPreview(level);
        broadcastChanges();
    }

    /**
     * Tries at most 256 candidates and returns the first one for which the partly filled grid can
     * still be planned from storage and inventory. If none can, the first non-empty candidate is
     * used, so the pattern still shows the ingredient.
     */
    private ItemStack chooseIngredient(ServerLevel level, Ingredient ingredient,
                                       List<ItemStack> grid, int dest) {
        ItemStack[] candidates = ingredient.getItems();
        ItemStack fallback = ItemStack.EMPTY;
        for (int c = 0; c < Math.min(candidates.length, 256); c++) {
            ItemStack candidate = candidates[c];
            if (candidate.isEmpty()) continue;
            ItemStack one = candidate.copyWithCount(1);
            if (fallback.isEmpty()) fallback = one;
            List<ItemStack> partial = new ArrayList<>(grid);
            partial.set(dest, one);
            if (craftIngredientsAvailable(level, partial)) return one;
        }
        return fallback;
    }

    /**
     * Crafts up to 64 times, stopping at the first craft that cannot be done.
     */
    private void craftAvailable(ServerLevel level, Player player) {
        for (int i = 0; i < 64; i++) {
            if (!craftFromStorage(level, player)) return;
        }
    }

    /**
     * Copies the nine pattern cells, so changes to the returned list never reach the pattern.
     */
    private List<ItemStack> craftPattern() {
        List<ItemStack> grid = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) grid.add(craftingPattern.getItem(i).copy());
        return grid;
    }

    /**
     * Asks the recipe manager for the crafting recipe matching the 3x3 grid, or null.
     */
    private RecipeHolder<CraftingRecipe> matchingRecipe(ServerLevel level, List<ItemStack> grid) {
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .orElse(null);
    }

    /**
     * Sum of the main-inventory stacks with the same item and components as the sample.
     */
    private int personalCountMatching(ItemStack sample) {
        int count = 0;
        for (ItemStack stack : playerInventory.items) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, sample)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * The amount storage must not give up: the player's reserve for this item when reserves are
     * on, plus the life-support hold.
     */
    private int storageKeepFor(ItemStack sample) {
        int personal = controller.isLogisticsReserveEnabled()
                ? controller.getLogisticsReserveForItem(sample) : 0;
        int lifeSupportHold = controller.getLifeSupportPriorityHold(sample);
        return personal + lifeSupportHold;
    }

    private record CraftNeed(ItemStack sample, int fromStorage, int fromInventory) {
    }

    /**
     * virtualFluidSlots marks pattern cells covered by stored fluid rather than by an item; their
     * recipe remainders are not handed back.
     */
    private record CraftPlan(List<CraftNeed> needs,
                             List<FluidStack> fluidCosts,
                             boolean[] virtualFluidSlots) {
    }

    /**
     * Decides how a grid would be paid for, or returns null if it cannot be. Fluid cells draw
     * stored fluid while enough is available. Item cells are grouped by exact item and components,
     * and each group takes from storage only what the inventory cannot cover, within a per-Item
     * budget that excludes reserved stock. A second pass spends the remaining budget to take more
     * from storage and less from the inventory.
     */
    private CraftPlan planCraft(ServerLevel level, List<ItemStack> grid) {
        if (controller == null) return null;
        List<FluidStack> fluidCosts = new ArrayList<>();
        boolean[] virtualFluidSlots = new boolean[Math.min(9, grid.size())];
        List<ItemStack> types = new ArrayList<>();
        List<Integer> requested = new ArrayList<>();
        for (int slot = 0; slot < grid.size(); slot++) {
            ItemStack ingredient = grid.get(slot);
            if (ingredient.isEmpty()) continue;
            FluidStack fluid =
                    HabitatStoredFluids.ingredient(ingredient);
            if (!fluid.isEmpty()) {
                int alreadyPlanned = 0;
                for (FluidStack cost : fluidCosts) {
                    if (FluidStack.isSameFluidSameComponents(cost, fluid)) {
                        alreadyPlanned += cost.getAmount();
                    }
                }
                // A fluid cell becomes virtual only if stored fluid covers it on top of what
                // earlier cells already claimed; otherwise it falls through and is paid as an
                // item.
                if (HabitatStoredFluids.available(level, controller, fluid)
                        >= alreadyPlanned + fluid.getAmount()) {
                    boolean merged = false;
                    for (FluidStack cost : fluidCosts) {
                        if (FluidStack.isSameFluidSameComponents(cost, fluid)) {
                            cost.grow(fluid.getAmount());
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) fluidCosts.add(fluid.copy());
                    if (slot < virtualFluidSlots.length) virtualFluidSlots[slot] = true;
                    continue;
                }
            }
            int index = -1;
            for (int j = 0; j < types.size(); j++) {
                if (ItemStack.isSameItemSameComponents(types.get(j), ingredient)) {
                    index = j; break;
                }
            }
            if (index < 0) {
                types.add(ingredient.copyWithCount(1));
                requested.add(1);
            } else {
                requested.set(index, requested.get(index) + 1);
            }
        }
        // A grid with no cells left to pay for has no plan.
        if (types.isEmpty() && fluidCosts.isEmpty()) return null;
        Map<Item, Integer> storageBudgets = new HashMap<>();
        for (ItemStack sample : types) {
            if (storageBudgets.containsKey(sample.getItem())) continue;
            int inStorage = 0;
            for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
                for (int slot = 0; slot < core.getActiveSlotCount(); slot++) {
                    ItemStack stack = core.getStorage().getStackInSlot(slot);
                    if (stack.is(sample.getItem())) inStorage += stack.getCount();
                }
            }
            // The budget is per Item across all components, so every type of that Item shares it.
            storageBudgets.put(sample.getItem(), Math.max(0, inStorage - storageKeepFor(sample)));
        }
        int[] stored = new int[types.size()];
        int[] personal = new int[types.size()];
        int[] extraStorage = new int[types.size()];
        for (int i = 0; i < types.size(); i++) {
            ItemStack sample = types.get(i);
            int want = requested.get(i);
            int inInventory = personalCountMatching(sample);
            int exactStorage = HabitatLogisticsNetwork.countMatching(level, controller, sample);
            // Worked case: 3 planks wanted, 2 in inventory, 5 exact matches in storage and a hold
            // of 1, so the budget is 4. Storage must give 1, leaving budget 3, and extra is min(3
            // - 1, 5 - 1) = 2. The second pass takes both, so 3 come from storage and 0 from
            // inventory.
            stored[i] = Math.max(0, want - inInventory);
            // Storage lacks enough exact matches even after the whole inventory is used, so the
            // craft cannot be planned.
            if (stored[i] > exactStorage) return null;
            // Reserve the base storage allocation in item order so duplicate item types cannot
            // both spend the same finite keep/priority budget during planning or extraction.
            int remainingBudget = storageBudgets.get(sample.getItem()) - stored[i];
            if (remainingBudget < 0) return null;
            storageBudgets.put(sample.getItem(), remainingBudget);
            extraStorage[i] = Math.min(want - stored[i], exactStorage - stored[i]);
        }
        List<CraftNeed> needs = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            ItemStack sample = types.get(i);
            int useExtra = Math.min(extraStorage[i], storageBudgets.get(sample.getItem()));
            storageBudgets.put(sample.getItem(), storageBudgets.get(sample.getItem()) - useExtra);
            stored[i] += useExtra;
            personal[i] = requested.get(i) - stored[i];
            // After the second pass, the inventory must still hold whatever is left to take.
            if (personal[i] > personalCountMatching(sample)) return null;
            needs.add(new CraftNeed(sample, stored[i], personal[i]));
        }
        return new CraftPlan(needs, fluidCosts, virtualFluidSlots);
    }

    private boolean craftIngredientsAvailable(ServerLevel level, List<ItemStack> grid) {
        return planCraft(level, grid) != null;
    }

    /**
     * Shows the assembled result only when the pattern matches a recipe and planCraft can pay for
     * it; the slot is written only when the shown stack differs.
     */
    private void refreshCraftPreview(ServerLevel level) {
        ItemStack display = ItemStack.EMPTY;
        if (hasCraftingUpgradeServer()) {
            List<ItemStack> grid = craftPattern();
            RecipeHolder<CraftingRecipe> holder = matchingRecipe(level, grid);
            if (holder != null && craftIngredientsAvailable(level, grid)) {
                display = holder.value().assemble(
                        CraftingInput.of(3, 3, grid), level.registryAccess());
            }
        }
        if (!ItemStack.matches(craftingPreview.getItem(0), display)) {
            craftingPreview.setItem(0, display.isEmpty() ? ItemStack.EMPTY : display.copy());
        }
    }

    /**
     * Counts free room for the result in the inventory and hotbar: an empty slot gives the smaller
     * of the slot and stack limits, a matching slot its remaining room. Four sticks fit if one
     * slot holds 62 sticks and another is empty, since 2 + 64 covers 4.
     */
    private boolean playerCanTakeResult(ItemStack result) {
        int needed = result.getCount();
        for (int i = PLAYER_INV_START; i < HOTBAR_END; i++) {
            Slot slot = slots.get(i);
            if (!slot.mayPlace(result)) continue;
            ItemStack current = slot.getItem();
            if (current.isEmpty()) {
                needed -= Math.min(slot.getMaxStackSize(result), result.getMaxStackSize());
            } else if (ItemStack.isSameItemSameComponents(current, result)) {
                needed -= Math.max(0, Math.min(slot.getMaxStackSize(result),
                        result.getMaxStackSize()) - current.getCount());
            }
            if (needed <= 0) return true;
        }
        return false;
    }

    private boolean craftFromStorage(ServerLevel level, Player player) {
        return craftFromStorage(level, player, false);
    }

    /**
     * Crafts once from the ghost pattern. Checks the recipe and the room first, then takes the
     * planned items from storage, then from the inventory, then draws the planned fluid. If any
     * step comes up short, everything already taken is refunded and false is returned. On success,
     * remainders go back, the result goes to the cursor or inventory, and storage is compacted.
     */
    private boolean craftFromStorage(ServerLevel level, Player player, boolean toCursor) {
        List<ItemStack> grid = craftPattern();
        RecipeHolder<CraftingRecipe> holder = matchingRecipe(level, grid);
        if (holder == null || !craftIngredientsAvailable(level, grid)) return false;
        CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, grid);
        CraftingInput input = positioned.input();
        ItemStack result = holder.value().assemble(input, level.registryAccess());
        if (result.isEmpty()) return false;
        if (toCursor) {
            ItemStack carried = getCarried();
            // The cursor must be empty or hold the same item with room for the whole result.
            if (!carried.isEmpty()
                    && (!ItemStack.isSameItemSameComponents(carried, result)
                    || carried.getCount() + result.getCount() > carried.getMaxStackSize())) {
                return false;
            }
        } else if (!playerCanTakeResult(result)) {
            return false;
        }

        CraftPlan plan = planCraft(level, grid);
        if (plan == null) return false;
        List<ItemStack> takenFromStorage = new ArrayList<>();
        List<ItemStack> takenFromInventory = new ArrayList<>();
        for (CraftNeed need : plan.needs()) {
            if (need.fromStorage() > 0) {
                ItemStack removed = HabitatLogisticsNetwork.extractMatchingTotal(
                        level, controller, need.sample(), need.fromStorage(), false);
                if (!removed.isEmpty()) takenFromStorage.add(removed);
                // A partial extraction is added to the refund list before failing, so it is
                // returned too.
                if (removed.getCount() != need.fromStorage()) {
                    refundCraftIngredients(level, player, takenFromStorage, takenFromInventory);
                    return false;
                }
            }
        }
        for (CraftNeed need : plan.needs()) {
            if (need.fromInventory() <= 0) continue;
            int remaining = need.fromInventory();
            for (int slot = 0; slot < playerInventory.items.size() && remaining > 0; slot++) {
                ItemStack stack = playerInventory.items.get(slot);
                if (stack.isEmpty()
                        || !ItemStack.isSameItemSameComponents(stack, need.sample())) continue;
                int count = Math.min(remaining, stack.getCount());
                takenFromInventory.add(stack.copyWithCount(count));
                stack.shrink(count);
                remaining -= count;
            }
            if (remaining != 0) {
                refundCraftIngredients(level, player, takenFromStorage, takenFromInventory);
                return false;
            }
        }
        playerInventory.setChanged();
        for (FluidStack fluidCost : plan.fluidCosts()) {
            if (HabitatStoredFluids
                    .draw(level, controller, fluidCost, false) != fluidCost.getAmount()) {
                refundCraftIngredients(level, player, takenFromStorage, takenFromInventory);
                return false;
            }
        }

        List<ItemStack> remainders = holder.value().getRemainingItems(input);
        for (int i = 0; i < remainders.size(); i++) {
            ItemStack remainder = remainders.get(i);
            // getRemainingItems works on the trimmed input, so each index is mapped back to a
            // pattern cell. A 2 by 2 input at top 1 and left 1 sends i = 3 to (1 + 3 / 2) * 3 + 1
            // + 3 % 2 = 8.
            int gridSlot = (positioned.top() + i / input.width()) * 3
                    + positioned.left() + i % input.width();
            // Cells paid with stored fluid return no remainder.
            if (gridSlot < plan.virtualFluidSlots().length && plan.virtualFluidSlots()[gridSlot]) continue;
            if (!remainder.isEmpty()) giveBackOrDrop(level, player, remainder.copy());
        }
        if (toCursor) {
            ItemStack carried = getCarried();
            if (carried.isEmpty()) setCarried(result.copy());
            else {
                ItemStack combined = carried.copy();
                combined.grow(result.getCount());
                setCarried(combined);
            }
        } else {
            // Whatever the inventory cannot take is dropped at the player.
            ItemStack leftover = result.copy();
            player.getInventory().add(leftover);
            if (!leftover.isEmpty()) player.drop(leftover, false);
            player.getInventory().setChanged();
        }
        compactOnServer();
        return true;
    }

    /**
     * Storage items go back to the network first, with the inventory and then the ground as
     * fallbacks. Inventory items go straight back to the inventory, or to the ground.
     */
    private void refundCraftIngredients(ServerLevel level, Player player,
                                        List<ItemStack> stored, List<ItemStack> personal) {
        for (ItemStack refund : stored) giveBackOrDrop(level, player, refund);
        for (ItemStack refund : personal) {
            ItemStack leftover = refund.copy();
            playerInventory.add(leftover);
            if (!leftover.isEmpty()) player.drop(leftover, false);
        }
        playerInventory.setChanged();
    }

    /**
     * Tries the network, then the player inventory, then drops whatever is left.
     */
    private void giveBackOrDrop(ServerLevel level, Player player, ItemStack stack) {
        ItemStack leftover = HabitatLogisticsNetwork.insertAny(level, controller, stack, false);
        if (!leftover.isEmpty()) {
            ItemStack personal = leftover.copy();
            player.getInventory().add(personal);
            if (!personal.isEmpty()) player.drop(personal, false);
        }
    }

    public boolean isKeepEnabled() { return data.get(DATA_KEEP_ENABLED) != 0; }
    public int getKeepCount() { return data.get(DATA_KEEP_COUNT); }
    public int getSelectedKeepCount() { return data.get(DATA_SELECTED_KEEP_COUNT); }
    public int getFirstRow() { return data.get(DATA_FIRST_ROW); }
    public int getSortMode() { return data.get(DATA_SORT_MODE); }
    public boolean isSortDescending() { return data.get(DATA_SORT_DESCENDING) != 0; }
    public int getSearchRevision() { return data.get(DATA_SEARCH_REVISION); }
    public int getSearchMatches() { return data.get(DATA_SEARCH_MATCHES); }

    /**
     * Names the five sort modes; any other value shows as the physical slot order.
     */
    public String getSortLabel() {
        return switch (getSortMode()) {
            case 1 -> "NAME";
            case 2 -> "COUNT";
            case 3 -> "MOD";
            case 4 -> "TYPE";
            default -> "SLOTS";
        };
    }

    /**
     * At least six rows, so a small network still fills the window.
     */
    public int getTotalRows() { return Math.max(VISIBLE_ROWS, data.get(DATA_TOTAL_ROWS)); }
    public int getMaxFirstRow() { return Math.max(0, getTotalRows() - VISIBLE_ROWS); }
    public int getUsedSlots() { return data.get(DATA_USED_SLOTS); }
    public int getTotalSlots() { return data.get(DATA_TOTAL_SLOTS); }

    /**
     * Rows are the ceiling of slots over 9, with at least 6: 100 slots give (100 + 8) / 9 = 12
     * rows. While searching, the filtered view length is used instead of the full slot count.
     */
    private int getTotalRowsServer() {
        if (networkHandler != null && !searchText.isEmpty()
                && controller != null && controller.getLevel() instanceof ServerLevel level) {
            return Math.max(VISIBLE_ROWS, (networkHandler.getViewSlotCount(level) + 8) / 9);
        }
        return Math.max(VISIBLE_ROWS, (getTotalSlotsServer() + 8) / 9);
    }

    private int getUsedSlotsServer() {
        refreshNetworkSummaryForData();
        return cachedUsedSlots;
    }
    private int getTotalSlotsServer() {
        refreshNetworkSummaryForData();
        return cachedTotalSlots;
    }

    /**
     * Presents a 54-slot window over all network storage. Visible slot n maps to
     * orderedSlots[firstRow * 9 + n], a physical index, and physicalSlots turns that index into a
     * core and slot. The order is a snapshot, rebuilt every 10 ticks, on sort or search changes,
     * or when a reference has gone stale.
     */
    private static final class RowWindowHandler implements IItemHandlerModifiable {
        /**
         * Entry holds a copy of the stack, used only for sorting and filtering; reads and writes
         * go to the live core storage.
         */
        private record Entry(int physicalSlot, ItemStack stack) {}
        private record StorageRef(HabitatLogisticsCoreBlockEntity core, int slot) {}

        private final HabitatControllerBlockEntity controller;
        private int firstRow = 0;
        /**
         * Physical slot indices in display order; with a search it holds only the matching slots.
         */
        private int[] orderedSlots = new int[0];
        /**
         * Every active slot of every core at the last rebuild, indexed by physical slot.
         */
        private StorageRef[] physicalSlots = new StorageRef[0];
        private int currentSort = 0;
        private boolean descending;
        private String search = "";
        private long lastRebuild = Long.MIN_VALUE;

        private RowWindowHandler(HabitatControllerBlockEntity controller) {
            this.controller = controller;
            if (controller != null && controller.getLevel() instanceof ServerLevel level) {
                refreshOrder(level);
            }
        }

        private void setFirstRow(int row) { firstRow = Math.max(0, row); }

        /**
         * Snapshots all active slots, drops empty and non-matching ones when searching, and sorts.
         * Populated slots always come before empty ones; populated ones follow the chosen mode,
         * with the physical slot as the final tiebreak.
         */
        private void rebuildOrder(ServerLevel level, int mode, boolean reversed, String query) {
            currentSort = mode;
            descending = reversed;
            search = query.toLowerCase(Locale.ROOT);
            List<Entry> entries = new ArrayList<>();
            List<StorageRef> refs = new ArrayList<>();
            int physical = 0;
            for (HabitatLogisticsCoreBlockEntity core : HabitatLogisticsNetwork.getCores(level, controller)) {
                for (int i = 0; i < core.getActiveSlotCount(); i++) {
                    refs.add(new StorageRef(core, i));
                    entries.add(new Entry(physical++, core.getStorage().getStackInSlot(i).copy()));
                }
            }
            physicalSlots = refs.toArray(StorageRef[]::new);
            if (!search.isEmpty()) entries.removeIf(entry -> entry.stack().isEmpty()
                    || (!entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(search)
                    && !BuiltInRegistries.ITEM.getKey(entry.stack().getItem()).toString()
                    .toLowerCase(Locale.ROOT).contains(search)));
            Comparator<Entry> order = Comparator.comparing(Entry::physicalSlot);
            if (mode == 1) order = Comparator.comparing(entry -> entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT));
            else if (mode == 2) order = Comparator.comparingInt((Entry entry) -> entry.stack().getCount());
            else if (mode == 3) order = Comparator.comparing((Entry entry) -> BuiltInRegistries.ITEM.getKey(
                            entry.stack().getItem()).getNamespace())
                    .thenComparing(entry -> entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT));
            else if (mode == 4) order = Comparator.comparing((Entry entry) -> entry.stack().getItem() instanceof BlockItem ? "blocks" : "items")
                    .thenComparing(entry -> entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT));
            order = order.thenComparingInt(Entry::physicalSlot);
            // Reversing applies only among populated slots; the empty-last rule in the sort below
            // holds in both directions.
            Comparator<Entry> populatedOrder = reversed ? order.reversed() : order;
            entries.sort((a, b) -> {
                if (a.stack().isEmpty() != b.stack().isEmpty()) return a.stack().isEmpty() ? 1 : -1;
                return populatedOrder.compare(a, b);
            });
            orderedSlots = entries.stream().mapToInt(Entry::physicalSlot).toArray();
            lastRebuild = level.getGameTime();
        }

        /**
         * Rebuilds with the stored settings if no order exists yet, if time went backwards, or if
         * 10 ticks have passed.
         */
        private void refreshOrder(ServerLevel level) {
            long now = level.getGameTime();
            if (lastRebuild == Long.MIN_VALUE || now < lastRebuild || now - lastRebuild >= 10L) {
                rebuildOrder(level, currentSort, descending, search);
            }
        }

        private int getViewSlotCount(ServerLevel level) { refreshOrder(level); return orderedSlots.length; }

        /**
         * A position past the view gives Integer.MAX_VALUE, which backingRef treats as no slot.
         */
        private int networkIndex(int slot) {
            int visible = firstRow * 9 + slot;
            return visible >= 0 && visible < orderedSlots.length ? orderedSlots[visible] : Integer.MAX_VALUE;
        }

        /**
         * Resolves a visible slot to its core and slot. A reference is stale when its core is
         * removed or its slot is no longer active; for writes it must also still be the block
         * entity at its position. A stale reference triggers one rebuild and a second lookup.
         */
        private StorageRef backingRef(ServerLevel level, int visibleSlot, boolean validateWorld) {
            refreshOrder(level);
            int physical = networkIndex(visibleSlot);
            if (physical < 0 || physical >= physicalSlots.length) return null;
            StorageRef ref = physicalSlots[physical];
            boolean stale = ref.core().isRemoved() || ref.slot() < 0
                    || ref.slot() >= ref.core().getActiveSlotCount()
                    || (validateWorld && level.getBlockEntity(ref.core().getBlockPos()) != ref.core());
            if (stale) {
                rebuildOrder(level, currentSort, descending, search);
                physical = networkIndex(visibleSlot);
                if (physical < 0 || physical >= physicalSlots.length) return null;
                ref = physicalSlots[physical];
            }
            return ref;
        }

        private ServerLevel serverLevel() {
            return controller != null && controller.getLevel() instanceof ServerLevel level ? level : null;
        }

        /**
         * Always 54, the storage window size, whatever the network holds.
         */
        @Override
        public int getSlots() {
            return VISIBLE_SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            ServerLevel level = serverLevel();
            if (level == null) return ItemStack.EMPTY;
            StorageRef ref = backingRef(level, slot, false);
            // Returns the core's stack itself, not a copy, so vanilla slot code reads live
            // storage.
            return ref == null ? ItemStack.EMPTY : ref.core().getStorage().getStackInSlot(ref.slot());
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            ServerLevel level = serverLevel();
            if (level == null) return;
            // Writes check the reference against the world before touching storage; reads skip
            // that check.
            StorageRef ref = backingRef(level, slot, true);
            if (ref != null) ref.core().getStorage().setStackInSlot(ref.slot(), stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ServerLevel level = serverLevel();
            if (level == null) return stack;
            StorageRef ref = backingRef(level, slot, true);
            return ref == null ? stack : ref.core().getStorage().insertItem(ref.slot(), stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ServerLevel level = serverLevel();
            if (level == null) return ItemStack.EMPTY;
            StorageRef ref = backingRef(level, slot, true);
            return ref == null ? ItemStack.EMPTY : ref.core().getStorage().extractItem(ref.slot(), amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        /**
         * Accepts anything here; the core's own insertItem decides what actually fits.
         */
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }
    }

}
