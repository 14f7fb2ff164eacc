/*
 * Builds a client-side reference screen with three panes: a section sidebar, a scrolling entry
 * list with a search box, and a detail pane for the selected entry. Each init refills one entry
 * list from three sources and then sorts it: hard-coded guide pages, this mod's recipes from the
 * client level's recipe manager, and the workshop machine recipes that WorkshopRecipeClientState
 * returns for each machine kind. The shared category, search text and scroll offset decide which
 * entries are visible, and the selected entry's kind decides how the detail pane is drawn. Click
 * and scroll handlers rebuild their hit boxes from the same layout numbers that render uses, so
 * any layout change must be made in both places.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipe;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeClientState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;

public final class FieldManualScreen extends Screen {
    /**
     * Outer panel size in pixels; init centres a box of this size on the screen.
     */
    private static final int GUI_W = 416;
    private static final int GUI_H = 238;
    /**
     * Sidebar and list widths set the x offsets of the list and detail panes, both in render and
     * in mouseClicked.
     */
    private static final int SIDEBAR_W = 94;
    private static final int LIST_W = 126;
    /**
     * The list shows 8 rows of 19 px, which is 152 px starting at body y+42, so the rows end at
     * y+194, just above the page counter at y+196.
     */
    private static final int ROW_H = 19;
    private static final int LIST_VISIBLE = 8;

    /**
     * The declaration order matters in three places: ordinal is the first sort key in
     * rebuildEntries, values() sets the sidebar row order, and row positions in mouseClicked are
     * computed from that same order. ALL is special-cased in visibleEntries and is never assigned
     * to an entry.
     */
    private enum Category {
        START("How To Start"),
        PRIMITIVE("Primitive Tech"),
        SURVIVAL("Life Support"),
        POWER("Powered Tech"),
        HABITAT("Habitats"),
        LOGISTICS("Logistics"),
        TERRAFORMING("Terraforming"),
        UPGRADES("Upgrades"),
        PROCESSES("Machine Ops"),
        ALL("All Recipes");

        final String label;

        Category(String label) {
            this.label = label;
        }
    }

    /**
     * The ordinal is the second sort key, so within one section the guides come first, then
     * crafting recipes, then machine processes.
     */
    private enum EntryKind {
        GUIDE,
        CRAFTING,
        PROCESS
    }

    /**
     * Which fields are filled depends on kind. GUIDE fills guideLines and leaves the recipe, id,
     * machine and process fields null. CRAFTING fills recipeId and recipe, with empty guideLines.
     * PROCESS fills machineKind and process. searchKey is always stored lower-case, so queries are
     * matched after lower-casing too.
     */
    private record ManualEntry(
            EntryKind kind,
            Category category,
            String searchKey,
            Component title,
            ItemStack icon,
            ResourceLocation recipeId,
            Recipe<?> recipe,
            WorkshopMachineKind machineKind,
            WorkshopMachineRecipe process,
            List<Component> guideLines
    ) {
    }

    /**
     * The entry list is cleared and refilled on every init, and visibleEntries filters it fresh on
     * each call.
     */
    private final List<ManualEntry> entries = new ArrayList<>();
    private Category category = Category.START;
    /**
     * Points at an element of entries, and the list highlight tests it by reference with ==. It is
     * null when no entry is visible.
     */
    private ManualEntry selected;
    private EditBox searchBox;
    /**
     * Index of the first visible list row. renderEntryList clamps it every frame, and
     * mouseScrolled keeps it within range.
     */
    private int listScroll;
    private int leftPos;
    private int topPos;

    public FieldManualScreen() {
        super(Component.literal("Planetary Field Manual"));
    }

    @Override
    protected void init() {
        // Centres the panel. On a window narrower than 416 px, leftPos becomes negative and the
        // panel is cut off on the left.
        leftPos = (width - GUI_W) / 2;
        topPos = (height - GUI_H) / 2;

        // Placed in the list pane header: x = leftPos+108, which is listX+7, and y = bodyY+22. Its
        // width is LIST_W-20 = 106 px.
        searchBox = new EditBox(font, leftPos + SIDEBAR_W + 14, topPos + 48, LIST_W - 20,
                14, Component.literal("Search recipes"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setHint(Component.literal("Search..."));
        // Any text change puts the list back at its top and moves the selection to the first
        // match, so the detail pane never shows an entry that the filter hides.
        searchBox.setResponder(text -> {
            listScroll = 0;
            selectFirstVisible();
        });
        addRenderableWidget(searchBox);

        // Entries must exist before selectFirstVisible runs, because the selection is taken from
        // them. The section chosen earlier is kept, while the new search box starts empty.
        rebuildEntries();
        selectFirstVisible();
    }

    /**
     * Clearing first stops repeated init calls from adding duplicate entries.
     */
    private void rebuildEntries() {
        entries.clear();
        addGuideEntries();

        // With no client level, only the guides remain. This early return also skips the process
        // entries and the sort, so guides keep their insertion order, which already follows the
        // Category order.
        if (minecraft == null || minecraft.level == null) return;

        for (RecipeHolder<?> holder : minecraft.level.getRecipeManager().getRecipes()) {
            // Only recipes in this mod's namespace are listed. Recipes from vanilla and other
            // namespaces are skipped.
            if (!holder.id().getNamespace().equals("planetaryterraforming")) continue;

            Recipe<?> recipe = holder.value();
            ItemStack output;
            // getResultItem can throw for some recipe implementations. The fallback is an empty
            // icon and a title taken from the id path. The copy gives each entry its own stack to
            // render.
            try {
                output = recipe.getResultItem(minecraft.level.registryAccess()).copy();
            } catch (RuntimeException ignored) {
                output = ItemStack.EMPTY;
            }

            // If there is no result item, the title is made from the path. For example,
            // "refine/iron_concentrate" becomes "Refine Iron Concentrate".
            Component title = !output.isEmpty()
                    ? output.getHoverName().copy()
                    : Component.literal(humanize(holder.id().getPath()));
            Category recipeCategory = classify(holder.id().getPath());
            // The key holds the title and the full namespaced id. Searching for the namespace text
            // therefore matches every crafting entry, and searching for part of a path matches
            // recipes whose titles don't contain it.
            String key = (title.getString() + " " + holder.id()).toLowerCase(Locale.ROOT);
            entries.add(new ManualEntry(EntryKind.CRAFTING, recipeCategory, key, title, output,
                    holder.id(), recipe, null, null, List.of()));
        }

        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            for (WorkshopMachineRecipe recipe : WorkshopRecipeClientState.forKind(kind)) {
                // Icon fallback chain: the output item, then the input item with a count of at
                // least 1, then a crafting table. This keeps a process with air or unknown ids
                // from getting a blank row.
                ItemStack icon = stackFor(recipe.outputId(), recipe.outputCount());
                if (icon.isEmpty()) icon = stackFor(recipe.inputId(), Math.max(1, recipe.inputCount()));
                if (icon.isEmpty()) icon = new ItemStack(Items.CRAFTING_TABLE);
                Component title = Component.literal(recipe.name());
                // Lets a search hit a process by its name, by its machine's display name, or by
                // the input or output id text.
                String key = (recipe.name() + " " + kind.displayName() + " "
                        + idText(recipe.inputId()) + " " + idText(recipe.outputId()))
                        .toLowerCase(Locale.ROOT);
                entries.add(new ManualEntry(EntryKind.PROCESS, Category.PROCESSES, key, title,
                        icon, null, null, kind, recipe, List.of()));
            }
        }

        // Sort keys: section, then kind, then title ignoring case, then recipe id as the final
        // tie-break ("" for guides and processes). Guide titles start with a single digit, so
        // sorting them by title keeps the intended reading order within a section.
        entries.sort(Comparator
                .comparing((ManualEntry e) -> e.category().ordinal())
                .thenComparing(e -> e.kind().ordinal())
                .thenComparing(e -> e.title().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.recipeId() == null ? "" : e.recipeId().toString()));
    }

    /**
     * Every guide is tagged with a section and a number prefix. The sort in rebuildEntries orders
     * them by those prefixes, so the order of the calls below does not affect display order.
     */
    private void addGuideEntries() {
        addGuide(Category.START, "1. Survive the Landing", Items.CLOCK,
                "Your emergency pressure suit protects you for about 40 minutes of player play time. The crashed ship lasts about 80 minutes and is your fallback shelter.",
                "Use that window to establish primitive resource, water and oxygen production. A short post-death environmental grace period helps with recovery, but it does not reset either survival clock.");
        addGuide(Category.START, "2. Recover Trace Materials", Items.FURNACE,
                "Your first machine should be the Primitive Material Separator. It needs no FE, fuel or water.",
                "Feed it cobblestone for Carbon Concentrate, gravel for Mineral Concentrate, and sand for Silicate Concentrate. These three materials bootstrap the standalone mod when normal ore is unavailable.");
        addGuide(Category.START, "3. Refine Your First Metals", Items.IRON_NUGGET,
                "Turn the separator's Mineral and Silicate Concentrates into Iron, Copper and Gold Concentrates using the recipes under Primitive Tech.",
                "Those concentrates can then become nuggets or raw metals and finally normal ingots. Prioritize iron and copper: they unlock water, power and the first powered machines.");
        addGuide(Category.START, "4. Make Water", Items.WATER_BUCKET,
                "Craft the Primitive Moisture Extractor after you have your first iron and copper. Feed it gravel or sand and supply solid fuel such as coal, charcoal or recovered carbon fuel.",
                "Recovered water accumulates inside the machine. Every full 1,000 mB is automatically packaged as a filled Water Canister in the normal Output slot. The primitive machine has no separate tank slot.");
        addGuide(Category.START, "5. Make Oxygen", Items.GLASS_BOTTLE,
                "Craft the Primitive Oxygen Generator. Insert fuel, a filled Water Canister or water bucket, and an oxygen tank in the O2 Tank slot.",
                "While fuel burns, the generator consumes water, builds an oxygen buffer, and transfers that oxygen directly into the installed tank. This is your first renewable breathing loop.");
        addGuide(Category.START, "6. Make First Power", Items.REDSTONE_TORCH,
                "Craft the Primitive Generator once you can spare iron and copper. Its fuel slot accepts either coal or charcoal and produces your first FE.",
                "Use that power to move away from emergency hand-built systems and into the powered machines described in the Powered Tech section.");
        addGuide(Category.START, "7. Move Into Powered Tech", Items.REDSTONE,
                "Upgrade to the Powered Moisture Extractor and Powered Oxygen Generator, then build the full Material Separator for better resource recovery.",
                "The Synthetic Materials Press and later processing machines turn that stable supply of FE, water and concentrates into the materials needed for habitats and terraforming.");
        addGuide(Category.START, "8. Establish a Habitat", Items.IRON_DOOR,
                "Once food, water, oxygen and power are stable, deploy a Starter Habitat and move your permanent systems inside it.",
                "Expand with greenhouse, workshop, power and logistics modules. When the colony can support itself, the Terraformer becomes the next major objective.");

        addGuide(Category.PRIMITIVE, "1. Primitive Material Separator", Items.COBBLESTONE,
                "Place cobblestone, gravel or sand in Input. The machine runs by itself and needs no FE, water, fuel or upgrades.",
                "Cobblestone has a low chance to yield Carbon Concentrate, gravel yields Mineral Concentrate, and sand yields Silicate Concentrate. Failed recovery consumes the input, so expect to process many blocks.");
        addGuide(Category.PRIMITIVE, "2. Carbon Becomes Fuel", Items.CHARCOAL,
                "Carbon Concentrate is your first recovered fuel material. Four Carbon Concentrates can be crafted into charcoal.",
                "Charcoal can run the Primitive Moisture Extractor, Primitive Oxygen Generator and Primitive Generator, letting the dead planet bootstrap without outside mods.");
        addGuide(Category.PRIMITIVE, "3. Refine Metal Concentrates", Items.IRON_INGOT,
                "Mineral Concentrate is the base feedstock for early metals. Combine it with flint for Iron Concentrate, or with Silicate Concentrate for Copper Concentrate. Gold requires a larger mineral investment.",
                "Select the concentrate recipes listed below for the exact live recipe. Continue through nuggets or raw metal until you have normal iron, copper and gold ingots.");
        addGuide(Category.PRIMITIVE, "4. Primitive Moisture Extractor", Items.WATER_BUCKET,
                "Put gravel or sand in Input and solid fuel in Fuel. The machine can also use FE if power is already available, but fuel is the intended bootstrap route.",
                "Water is produced a little at a time. At 1,000 mB, one filled Water Canister appears in the normal Water/Output slot automatically. Take that canister to the Primitive Oxygen Generator or another water-consuming machine.");
        addGuide(Category.PRIMITIVE, "5. Primitive Oxygen Generator", Items.GLASS_BOTTLE,
                "Fuel goes in Fuel. Put a filled Water Canister or water bucket in Water and place your oxygen tank in O2 Tank.",
                "The generator consumes water while burning fuel. Its oxygen buffer automatically fills the installed oxygen tank; water buckets return an empty bucket, while Water Canisters are single-use.");
        addGuide(Category.PRIMITIVE, "6. Primitive Generator", Items.REDSTONE_TORCH,
                "The Primitive Generator is the bridge from survival equipment to powered industry. Give it coal or charcoal and connect its FE output to machines that need power.",
                "Do not build your colony around primitive throughput. Its purpose is to provide enough reliable FE to craft and run the powered replacements.");
        addGuide(Category.PRIMITIVE, "7. When to Upgrade", Items.IRON_PICKAXE,
                "Once you have renewable water, oxygen and steady FE, replace primitive machines instead of scaling them up.",
                "Powered machines are faster, integrate better with habitat storage and logistics, and can use the shared upgrade system. Keep primitive machines as emergency backups if you want.");

        addGuide(Category.SURVIVAL, "1. Oxygen Equipment", Items.IRON_CHESTPLATE,
                "A refillable oxygen tank stores breathable oxygen. Pair it with the mod's respirator or compatible helmet setup so the stored oxygen can actually protect you.",
                "Primitive oxygen production is enough to start; powered oxygen generation becomes the long-term source once your electrical grid is stable.");
        addGuide(Category.SURVIVAL, "2. Pressure Protection", Items.IRON_BOOTS,
                "Oxygen alone is not enough on the dead planet. Install pressure protection on the required armor pieces so low pressure no longer damages you after temporary protection expires.",
                "Treat oxygen and pressure as separate checks: solving one does not solve the other.");
        addGuide(Category.SURVIVAL, "3. Temperature Protection", Items.LEATHER_CHESTPLATE,
                "Environmental temperature is a third survival problem. Use the appropriate thermal or cooling protection as conditions demand.",
                "Habitats eventually provide a safer controlled environment, but personal equipment remains important when working outside.");

        addGuide(Category.POWER, "1. Powered Moisture Extractor", Items.BUCKET,
                "Upgrade the primitive extractor when your FE supply is reliable. Powered recovery improves water production and is designed to integrate with later habitat water storage.",
                "Use the Machine Ops section to compare the currently loaded water recipes and their exact FE costs.");
        addGuide(Category.POWER, "2. Powered Oxygen Generator", Items.GLASS_BOTTLE,
                "The powered oxygen system replaces continuous solid-fuel handling with FE-driven production. Feed it water and use it as the core of permanent oxygen infrastructure.",
                "Keep enough generation and storage capacity that a temporary power interruption does not immediately become a survival emergency.");
        addGuide(Category.POWER, "3. Material Separator", Items.HOPPER,
                "The full Material Separator is the industrial replacement for primitive hand sorting. It provides better recovery routes and is intended for continuous resource processing.",
                "Connect stable FE and water where required, then use its real machine recipes in Machine Ops to choose what material stream you need.");
        addGuide(Category.POWER, "4. Synthetic Materials Press", Items.PISTON,
                "The Synthetic Materials Press turns processed resources into advanced materials and synthetic resource products used deeper in progression.",
                "Some recipes require stronger machine upgrades. If a process refuses to start, check its Machine Ops page for FE, water and upgrade requirements.");

        addGuide(Category.HABITAT, "1. Starter Habitat", Items.IRON_DOOR,
                "Deploy a Starter Habitat after your primitive survival loop is stable. It provides the controlled shell that later modules and life-support systems build around.",
                "Move critical oxygen, water and power infrastructure into the habitat before relying on it as your permanent base.");
        addGuide(Category.HABITAT, "2. Airlocks", Items.IRON_DOOR,
                "Habitat airlocks are controller-managed. Pressure plates and proximity requests ask the controller to open a side; ordinary redstone cannot bypass the pressure doors.",
                "The interlock never allows both pressure doors open at the same time. Enter the chamber, let the first door close, then request the opposite side.");
        addGuide(Category.HABITAT, "3. Expansion Modules", Items.SCAFFOLDING,
                "Greenhouse, workshop, power, logistics and other habitat modules specialize the colony. Build the module that solves your next bottleneck instead of expanding randomly.",
                "Workshop modules support industrial machines; logistics modules become increasingly valuable once several machines share resources.");

        addGuide(Category.LOGISTICS, "1. Start With Storage", Items.CHEST,
                "Build a shared storage core before attempting complex automated jobs. Machines can only move products reliably when the network has somewhere valid to put them.",
                "Use input/output interfaces and filters to control what enters each part of the system.");
        addGuide(Category.LOGISTICS, "2. Automate Machines", Items.HOPPER,
                "Connect workshop machines after their individual recipes work manually. Automation should move real ingredients into machine inputs and real products back into storage.",
                "Advanced scheduling and remote features are for scaling an already-working production chain, not for replacing the basic setup steps.");

        addGuide(Category.TERRAFORMING, "1. Build the Terraformer", Items.BEACON,
                "The Terraformer is the long-term objective, not the first survival machine. Build it only after your colony can continuously supply power, processed materials and life support.",
                "Its restoration is staged so the planet changes gradually rather than becoming habitable all at once.");
        addGuide(Category.TERRAFORMING, "2. Progress Through Epochs", Items.GRASS_BLOCK,
                "Each restoration epoch represents a larger planetary milestone. Later stages require stronger infrastructure, specialized modules and progression beyond the starting world.",
                "Use the recipes in this section and the machine's own requirements to prepare for the next stage before starting it.");

        addGuide(Category.UPGRADES, "How Machine Upgrades Work", Items.DIAMOND,
                "Powered workshop machines can use shared upgrades for properties such as speed, efficiency, capacity or specialized processing.",
                "Primitive bootstrap machines deliberately do not scale with upgrades. Their job is to get you to the powered tier, not compete with it forever.");

        addGuide(Category.PROCESSES, "How to Read Machine Ops", Items.COMPARATOR,
                "Machine Ops lists the server-synced processing recipes actually loaded in this world. Select a process to see its machine, input, output, time, FE, water and success chance.",
                "Use this section when a crafting recipe gets you the machine but you need to know what that machine can actually process.");
    }

    /**
     * Each string becomes one paragraph, and paragraphs are wrapped separately in
     * renderGuideDetail. The search key is the lower-cased title plus every paragraph joined with
     * spaces, so a search also matches body text.
     */
    private void addGuide(Category category, String title, Item icon, String... lines) {
        List<Component> components = new ArrayList<>();
        StringBuilder search = new StringBuilder(title.toLowerCase(Locale.ROOT));
        for (String line : lines) {
            components.add(Component.literal(line));
            search.append(' ').append(line.toLowerCase(Locale.ROOT));
        }
        entries.add(new ManualEntry(EntryKind.GUIDE, category, search.toString(),
                Component.literal(title), new ItemStack(icon), null, null, null, null,
                List.copyOf(components)));
    }

    /**
     * Substring rules are tested in order, and the first match wins. For example,
     * "powered_oxygen_generator" would also match "oxygen" in the SURVIVAL rule, but the POWER
     * rule above it catches it first. "primitive_oxygen_generator" goes to PRIMITIVE even earlier.
     * "stack_upgrade" goes to LOGISTICS because the generic "upgrade" rule runs later. Paths that
     * match no rule fall through to POWER.
     */
    private static Category classify(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.equals("field_manual")) return Category.START;
        if (containsAny(p, "primitive_material_separator", "primitive_moisture_extractor",
                "primitive_oxygen_generator", "basic_generator", "refine_",
                "concentrate_to_", "iron_concentrate", "copper_concentrate",
                "gold_concentrate", "carbon_concentrate", "silicate_concentrate"))
            return Category.PRIMITIVE;
        if (containsAny(p, "powered_oxygen_generator", "powered_moisture_extractor",
                "material_separator", "industrial_generator", "synthetic", "ceramic",
                "graphite", "alloy", "substrate", "atmospheric_processor"))
            return Category.POWER;
        if (containsAny(p, "oxygen", "respirator", "pressure_seal", "thermal_lining",
                "insulated_lining", "cooling_lining"))
            return Category.SURVIVAL;
        // This broad POWER rule runs after SURVIVAL so that oxygen gear is classified first. It
        // then catches any remaining generator, moisture or "water_" path, such as a water
        // canister recipe.
        if (containsAny(p, "generator", "moisture", "water_")) return Category.POWER;
        if (containsAny(p, "logistics", "pipe", "scheduler", "network_card", "cargo_rack",
                "stack_upgrade", "chunkloading", "remote_", "workshop_machine_interface"))
            return Category.LOGISTICS;
        if (containsAny(p, "terraformer", "hydration_module", "growth_module",
                "thermal_restoration_module", "atmospheric_stabilization_module",
                "planetary_genesis_module", "end_gateway", "deep_core"))
            return Category.TERRAFORMING;
        if (p.contains("upgrade")) return Category.UPGRADES;
        if (containsAny(p, "habitat", "greenhouse", "airlock", "module_deployer",
                "pioneer_tree_farm"))
            return Category.HABITAT;
        return Category.POWER;
    }

    /**
     * Plain substring test that stops at the first needle found. It returns false when no needles
     * are given.
     */
    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    // A search spans every entry; without one, "All Recipes" lists only crafting entries.
    private List<ManualEntry> visibleEntries() {
        // Before init creates the search box, the query is treated as empty. The query is trimmed
        // and lower-cased to match the stored search keys.
        String query = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // The filter builds a new list on each call. render, mouseClicked and mouseScrolled each
        // filter separately, and their row indices agree as long as the entries and the query have
        // not changed in between.
        return entries.stream()
                .filter(e -> query.isEmpty()
                        ? (category == Category.ALL ? e.kind() == EntryKind.CRAFTING : e.category() == category)
                        : e.searchKey().contains(query))
                .toList();
    }

    /**
     * When nothing matches, the selection is set to null and the detail pane shows its prompt.
     */
    private void selectFirstVisible() {
        List<ManualEntry> visible = visibleEntries();
        selected = visible.isEmpty() ? null : visible.get(0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, frame, header text, then the three panels and their contents.
        // The search box is drawn last so it sits on top of the list panel header.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        PTScreenTheme.frame(graphics, leftPos, topPos, GUI_W, GUI_H);

        graphics.drawString(font, "PLANETARY FIELD MANUAL", leftPos + 10, topPos + 8, 0xFFE6EEF2, false);
        graphics.drawString(font, "Live standalone guide", leftPos + GUI_W - 116, topPos + 8,
                0xFF9FB1BA, false);

        // With GUI_W 416: sideX = leftPos+7, listX = leftPos+101, detailX = leftPos+234, and
        // detailW = 416-234-7 = 175.
        int bodyY = topPos + 26;
        // The body starts at topPos+26 and ends at topPos+230, which leaves 8 px of frame below it
        // inside the 238 px panel.
        int bodyH = 204;
        int sideX = leftPos + 7;
        int listX = leftPos + SIDEBAR_W + 7;
        int detailX = listX + LIST_W + 7;
        int detailW = GUI_W - (detailX - leftPos) - 7;

        // The sidebar panel is SIDEBAR_W-7 = 87 px wide, so it ends at leftPos+94, 7 px before the
        // list panel starts.
        PTScreenTheme.panel(graphics, sideX, bodyY, SIDEBAR_W - 7, bodyH);
        PTScreenTheme.panel(graphics, listX, bodyY, LIST_W, bodyH);
        PTScreenTheme.panel(graphics, detailX, bodyY, detailW, bodyH);

        renderCategories(graphics, mouseX, mouseY, sideX, bodyY);
        renderEntryList(graphics, mouseX, mouseY, listX, bodyY);
        renderDetail(graphics, mouseX, mouseY, detailX, bodyY, detailW, bodyH);

        if (searchBox != null) searchBox.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Ten section buttons, 17 px tall and 18 px apart, starting at y+24. The last one ends at
     * y+203, just inside the 204 px body. mouseClicked uses the same geometry.
     */
    private void renderCategories(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        graphics.drawString(font, "SECTIONS", x + 7, y + 7, 0xFF45C6E8, false);
        int rowY = y + 24;
        for (Category value : Category.values()) {
            // The active section is highlighted only while the search box is blank, because a
            // search ignores the section.
            boolean active = value == category
                    && (searchBox == null || searchBox.getValue().isBlank());
            boolean hover = inside(mouseX, mouseY, x + 4, rowY, SIDEBAR_W - 15, 17);
            int body = active ? 0xFF245565 : (hover ? 0xFF30434C : 0xFF19252C);
            PTScreenTheme.button(graphics, x + 4, rowY, SIDEBAR_W - 15, 17, body);
            graphics.drawString(font, value.label, x + 9, rowY + 5,
                    active ? 0xFF45C6E8 : 0xFFE6EEF2, false);
            rowY += 18;
        }
    }

    private void renderEntryList(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        // The header switches to "SEARCH RESULTS" under the same blank test that visibleEntries
        // uses to ignore the section.
        graphics.drawString(font,
                searchBox != null && !searchBox.getValue().isBlank()
                        ? "SEARCH RESULTS" : category.label.toUpperCase(Locale.ROOT),
                x + 7, y + 7, 0xFF45C6E8, false);
        List<ManualEntry> visible = visibleEntries();
        // The list can shrink between frames when the search or section changes, so scroll is
        // clamped here. For example, with 20 entries scrolled to 12, a search that leaves 5
        // entries gives maxScroll 0, and the scroll drops to 0.
        int maxScroll = Math.max(0, visible.size() - LIST_VISIBLE);
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));

        int startY = y + 42;
        for (int row = 0; row < LIST_VISIBLE; row++) {
            int index = listScroll + row;
            if (index >= visible.size()) break;
            ManualEntry entry = visible.get(index);
            int rowY = startY + row * ROW_H;
            // Compared by reference. Records with equal fields would also pass equals, but only
            // the selected instance is highlighted.
            boolean active = entry == selected;
            boolean hover = inside(mouseX, mouseY, x + 4, rowY, LIST_W - 8, ROW_H - 1);
            if (active || hover) {
                graphics.fill(x + 4, rowY, x + LIST_W - 4, rowY + ROW_H - 1,
                        active ? 0xFF245565 : 0xFF172229);
            }
            if (!entry.icon().isEmpty()) graphics.renderItem(entry.icon(), x + 6, rowY + 1);
            // Leaves 92 px for text. That clears the 16 px icon drawn at x+6 and the text start at
            // x+25.
            String label = trim(entry.title().getString(), LIST_W - 34);
            graphics.drawString(font, label, x + 25, rowY + 5,
                    active ? 0xFF45C6E8 : 0xFFE6EEF2, false);
        }

        if (visible.isEmpty()) {
            graphics.drawString(font, "No matching entries.", x + 9, startY + 6, 0xFF9FB1BA, false);
        } else {
            // Shows the visible range as 1-based numbers. For example, listScroll 3 with 20
            // entries gives "4-11 / 20". The text is right-aligned 7 px from the panel edge.
            String page = (listScroll + 1) + "-" + Math.min(visible.size(), listScroll + LIST_VISIBLE)
                    + " / " + visible.size();
            graphics.drawString(font, page, x + LIST_W - font.width(page) - 7,
                    y + bodyListFooterY(), 0xFF9FB1BA, false);
        }
    }

    /**
     * Offset from the body top. It sits just below the last row, which ends at y+42+152 = y+194.
     */
    private int bodyListFooterY() {
        return 196;
    }

    /**
     * Draws a fixed header (icon, title trimmed to width-40, divider at y+31) and then hands the
     * area below to a kind-specific renderer.
     */
    private void renderDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y,
                              int width, int height) {
        if (selected == null) {
            graphics.drawString(font, "Select an entry.", x + 10, y + 10, 0xFF9FB1BA, false);
            return;
        }

        if (!selected.icon().isEmpty()) graphics.renderItem(selected.icon(), x + 9, y + 8);
        graphics.drawString(font, trim(selected.title().getString(), width - 40), x + 30, y + 12,
                0xFFE6EEF2, false);
        graphics.fill(x + 8, y + 31, x + width - 8, y + 32, 0xFF26343B);

        // The scissor clips the kind-specific content to the area under the divider, inside the
        // panel. Long guide text is cut off at the panel bottom rather than drawn over the frame.
        // It must be paired with the disableScissor call below.
        graphics.enableScissor(x + 5, y + 34, x + width - 5, y + height - 5);
        switch (selected.kind()) {
            case GUIDE -> renderGuideDetail(graphics, x, y, width);
            case CRAFTING -> renderCraftingDetail(graphics, mouseX, mouseY, x, y, width);
            case PROCESS -> renderProcessDetail(graphics, mouseX, mouseY, x, y, width);
        }
        graphics.disableScissor();
    }

    /**
     * Paragraphs stack downward using the y that drawWrapped returns, with 8 px between
     * paragraphs. There is no scrolling, so text past the panel bottom is clipped by the scissor.
     */
    private void renderGuideDetail(GuiGraphics graphics, int x, int y, int width) {
        int lineY = y + 42;
        for (Component paragraph : selected.guideLines()) {
            lineY = drawWrapped(graphics, paragraph, x + 10, lineY, width - 20, 0xFFE6EEF2);
            lineY += 8;
        }
    }

    private void renderCraftingDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y,
                                      int width) {
        Recipe<?> recipe = selected.recipe();
        if (recipe == null) return;

        // Subtitle lines: the recipe type name and, below it in a dimmer colour, the recipe id
        // path.
        graphics.drawString(font, trim(recipeTypeName(recipe), width - 20), x + 10, y + 40,
                0xFF9FB1BA, false);
        if (selected.recipeId() != null) {
            graphics.drawString(font, trim(selected.recipeId().getPath(), width - 20), x + 10, y + 51,
                    0xFF657078, false);
        }

        int gridX = x + 12;
        int gridY = y + 70;

        // Smithing recipes are drawn as three labelled slots (template, base, addition) instead of
        // the 3x3 grid, so they take their own path and return early.
        if (recipe instanceof SmithingRecipe smithing) {
            renderSmithingRecipe(graphics, smithing, mouseX, mouseY, gridX, gridY, x, y, width);
            return;
        }

        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        int gridWidth = 3;
        int gridHeight = 3;
        // A shaped recipe's ingredient list is read row by row using its own width as the stride.
        // For example, a 2x2 recipe maps index row*2+col into the top-left 2x2 of the drawn grid.
        if (recipe instanceof ShapedRecipe shaped) {
            gridWidth = shaped.getWidth();
            gridHeight = shaped.getHeight();
        }

        // All nine slot backgrounds are always drawn, 22 px apart, whatever the recipe's real
        // size.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawSlot(graphics, gridX + col * 22, gridY + row * 22);
            }
        }

        // For shapeless, cooking and other non-shaped recipes, empty ingredients are skipped and
        // the rest are packed left to right, top to bottom. slot only advances for drawn items,
        // and drawing stops after nine. A cooking recipe shows its single input in the top-left
        // slot.
        if (!(recipe instanceof ShapedRecipe)) {
            int slot = 0;
            for (Ingredient ingredient : ingredients) {
                if (ingredient == null || ingredient.hasNoItems()) continue;
                int col = slot % 3;
                int row = slot / 3;
                if (row >= 3) break;
                renderIngredient(graphics, ingredient, gridX + col * 22 + 1, gridY + row * 22 + 1, mouseX, mouseY);
                slot++;
            }
        } else {
            for (int row = 0; row < gridHeight; row++) {
                for (int col = 0; col < gridWidth; col++) {
                    int index = row * gridWidth + col;
                    // Guards against a shaped recipe whose ingredient list is shorter than width
                    // times height.
                    if (index >= ingredients.size()) continue;
                    renderIngredient(graphics, ingredients.get(index), gridX + col * 22 + 1, gridY + row * 22 + 1, mouseX, mouseY);
                }
            }
        }

        // The arrow sits 6 px right of the 66 px grid. The output slot lines up with the middle
        // row (gridY+22). It shows the entry's copied result stack, with decorations for the
        // count, and stays empty when no result could be read.
        int arrowX = gridX + 72;
        graphics.drawString(font, "→", arrowX, gridY + 27, 0xFF45C6E8, false);
        int outputX = arrowX + 17;
        int outputY = gridY + 22;
        drawSlot(graphics, outputX, outputY);
        if (!selected.icon().isEmpty()) {
            graphics.renderItem(selected.icon(), outputX + 1, outputY + 1);
            graphics.renderItemDecorations(font, selected.icon(), outputX + 1, outputY + 1);
            if (inside(mouseX, mouseY, outputX, outputY, 18, 18)) {
                graphics.renderTooltip(font, selected.icon(), mouseX, mouseY);
            }
        }

        // The notes start at gridY+74, below the three 22 px grid rows.
        int noteY = gridY + 74;
        noteY = drawWrapped(graphics, Component.literal("Recipe data is read from this world's loaded datapacks."),
                x + 10, noteY, width - 20, 0xFF9FB1BA);
        noteY += 2;
        drawWrapped(graphics, Component.literal("Ingredient slots cycle when multiple items are valid."),
                x + 10, noteY, width - 20, 0xFF9FB1BA);
    }

    /**
     * Each call scans the item registry three times, asking the recipe which items fit each role.
     * Each role keeps at most 24 candidates, and cycled picks which one to show.
     */
    private void renderSmithingRecipe(GuiGraphics graphics, SmithingRecipe recipe, int mouseX,
                                      int mouseY, int gridX, int gridY, int x, int y, int width) {
        List<ItemStack> template = matchingStacks(recipe::isTemplateIngredient, 24);
        List<ItemStack> base = matchingStacks(recipe::isBaseIngredient, 24);
        List<ItemStack> addition = matchingStacks(recipe::isAdditionIngredient, 24);
        String[] labels = {"Template", "Base", "Addition"};
        List<List<ItemStack>> groups = List.of(template, base, addition);

        for (int i = 0; i < 3; i++) {
            // Slots are 38 px apart, with labels 16 px above them. The output slot at gridX+130
            // follows the arrow at gridX+116.
            int sx = gridX + i * 38;
            drawSlot(graphics, sx, gridY + 18);
            ItemStack stack = cycled(groups.get(i));
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, sx + 1, gridY + 19);
                if (inside(mouseX, mouseY, sx, gridY + 18, 18, 18)) {
                    graphics.renderTooltip(font, stack, mouseX, mouseY);
                }
            }
            graphics.drawString(font, labels[i], sx - 2, gridY + 2, 0xFF9FB1BA, false);
        }

        graphics.drawString(font, "→", gridX + 116, gridY + 23, 0xFF45C6E8, false);
        int outX = gridX + 130;
        drawSlot(graphics, outX, gridY + 18);
        if (!selected.icon().isEmpty()) {
            graphics.renderItem(selected.icon(), outX + 1, gridY + 19);
            graphics.renderItemDecorations(font, selected.icon(), outX + 1, gridY + 19);
            if (inside(mouseX, mouseY, outX, gridY + 18, 18, 18)) {
                graphics.renderTooltip(font, selected.icon(), mouseX, mouseY);
            }
        }
        graphics.drawString(font, "Smithing Table recipe", x + 10, gridY + 57, 0xFFE6EEF2, false);
        drawWrapped(graphics, Component.literal("Slots cycle through all valid matching items."),
                x + 10, gridY + 70, width - 20, 0xFF9FB1BA);
    }

    private void renderProcessDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y,
                                     int width) {
        // Both fields are set for PROCESS entries; the null check only stops drawing if that is
        // not so.
        WorkshopMachineRecipe recipe = selected.process();
        WorkshopMachineKind kind = selected.machineKind();
        if (recipe == null || kind == null) return;

        graphics.drawString(font, trim(kind.displayName(), width - 20), x + 10, y + 40, 0xFF45C6E8, false);
        int slotY = y + 67;
        int inputX = x + 13;
        int outputX = x + 118;
        drawSlot(graphics, inputX, slotY);
        drawSlot(graphics, outputX, slotY);

        // Counts are raised to at least 1 for display. stackFor returns empty for air and unknown
        // ids, which switches to the text placeholders below.
        ItemStack input = stackFor(recipe.inputId(), Math.max(1, recipe.inputCount()));
        ItemStack output = stackFor(recipe.outputId(), Math.max(1, recipe.outputCount()));
        if (!input.isEmpty()) {
            graphics.renderItem(input, inputX + 1, slotY + 1);
            graphics.renderItemDecorations(font, input, inputX + 1, slotY + 1);
            if (inside(mouseX, mouseY, inputX, slotY, 18, 18)) graphics.renderTooltip(font, input, mouseX, mouseY);
        } else {
            // An empty input stack is shown as the label "AIR" in place of an item.
            graphics.drawString(font, "AIR", inputX + 1, slotY + 6, 0xFFA06BE8, false);
        }
        if (!output.isEmpty()) {
            graphics.renderItem(output, outputX + 1, slotY + 1);
            graphics.renderItemDecorations(font, output, outputX + 1, slotY + 1);
            if (inside(mouseX, mouseY, outputX, slotY, 18, 18)) graphics.renderTooltip(font, output, mouseX, mouseY);
        } else if (recipe.waterOutput() > 0) {
            graphics.drawString(font, "H2O", outputX - 1, slotY + 6, 0xFF3DADEB, false);
        }
        graphics.drawString(font, "→", x + 92, slotY + 5, 0xFF45C6E8, false);
        // A count of zero or less is shown as "Atmosphere" for the input, and as the water amount
        // in mB for the output.
        graphics.drawString(font, recipe.inputCount() > 0 ? recipe.inputCount() + " input" : "Atmosphere",
                x + 10, slotY + 24, 0xFF9FB1BA, false);
        graphics.drawString(font, recipe.outputCount() > 0 ? recipe.outputCount() + " output" : recipe.waterOutput() + " mB water",
                x + 112, slotY + 24, 0xFF9FB1BA, false);

        int infoY = slotY + 47;
        // Each info line starts where the previous wrapped block ended, plus a small gap, so lines
        // that wrap to several rows don't overlap.
        infoY = drawWrapped(graphics, Component.literal("Time: " + formatTicks(recipe.processTicks())
                        + "   Energy: " + recipe.energyPerTick() + " FE/t"),
                x + 10, infoY, width - 20, 0xFFE6EEF2);
        infoY += 3;
        infoY = drawWrapped(graphics, Component.literal("Water in: " + recipe.waterInput()
                        + " mB   Water out: " + recipe.waterOutput() + " mB"),
                x + 10, infoY, width - 20, 0xFFE6EEF2);
        infoY += 3;
        infoY = drawWrapped(graphics, Component.literal("Success chance: "
                        + recipe.successChancePercent() + "%"), x + 10, infoY, width - 20,
                recipe.successChancePercent() >= 100 ? 0xFF55C76A : 0xFFE3A63A);
        if (recipe.requiresHighCapacityUpgrade()) {
            infoY += 5;
            infoY = drawWrapped(graphics, Component.literal("Requires High-Capacity upgrade."),
                    x + 10, infoY, width - 20, 0xFFE3A63A);
        }
        if (recipe.requiresFabricationUpgrade()) {
            infoY += 5;
            drawWrapped(graphics, Component.literal("Requires Fabrication upgrade."),
                    x + 10, infoY, width - 20, 0xFFE3A63A);
        }
    }

    /**
     * All options cycle on the wall clock, changing every 1.2 s, and every slot uses the same
     * formula, so they change together. For example, with 3 options at 3,600 ms, index = 3 % 3 =
     * 0. A "*" marks slots that have alternatives.
     */
    private void renderIngredient(GuiGraphics graphics, Ingredient ingredient, int x, int y,
                                  int mouseX, int mouseY) {
        if (ingredient == null || ingredient.hasNoItems()) return;
        ItemStack[] options = ingredient.getItems();
        if (options.length == 0) return;
        int index = (int) ((System.currentTimeMillis() / 1200L) % options.length);
        ItemStack shown = options[index];
        graphics.renderItem(shown, x, y);
        if (options.length > 1) {
            graphics.drawString(font, "*", x + 11, y - 1, 0xFF45C6E8, false);
        }
        // The item is drawn at the slot position +1, so the hit box is moved back 1 px to cover
        // the whole 18 px slot.
        if (inside(mouseX, mouseY, x - 1, y - 1, 18, 18)) {
            graphics.renderTooltip(font, shown, mouseX, mouseY);
        }
    }

    /**
     * Walks the registry in its iteration order and stops as soon as limit matches have been
     * collected. Items that give an empty stack are skipped.
     */
    private static List<ItemStack> matchingStacks(Predicate<ItemStack> predicate, int limit) {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (stack.isEmpty() || !predicate.test(stack)) continue;
            out.add(stack);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * Uses the same 1.2 s clock as renderIngredient, so smithing slots and grid slots change at
     * the same moment.
     */
    private static ItemStack cycled(List<ItemStack> stacks) {
        if (stacks == null || stacks.isEmpty()) return ItemStack.EMPTY;
        int index = (int) ((System.currentTimeMillis() / 1200L) % stacks.size());
        return stacks.get(index);
    }

    /**
     * A null id, minecraft:air and unregistered ids all give ItemStack.EMPTY. For anything else,
     * the count is raised to at least 1.
     */
    private static ItemStack stackFor(ResourceLocation id, int count) {
        if (id == null || id.equals(ResourceLocation.withDefaultNamespace("air"))) return ItemStack.EMPTY;
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> new ItemStack(item, Math.max(1, count)))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Maps null to an empty string so the process search key never contains the text "null".
     */
    private static String idText(ResourceLocation id) {
        return id == null ? "" : id.toString();
    }

    /**
     * Converts at 20 ticks per second. Whole seconds drop the decimal and other values keep one
     * decimal place: 40 gives "2s", 50 gives "2.5s", and 0 or a negative value gives "instant".
     */
    private static String formatTicks(int ticks) {
        if (ticks <= 0) return "instant";
        double seconds = ticks / 20.0;
        return seconds == Math.floor(seconds)
                ? ((int) seconds) + "s"
                : String.format(Locale.ROOT, "%.1fs", seconds);
    }

    /**
     * Checked from the most specific case down. Smithing must come before the generic CRAFTING
     * type test. Any other type falls back to its humanized registry path, so a type path
     * "alloy_smelting" would read "Alloy Smelting".
     */
    private String recipeTypeName(Recipe<?> recipe) {
        if (recipe instanceof SmithingRecipe) return "Smithing Table";
        if (recipe instanceof AbstractCookingRecipe) return "Furnace / Cooking";
        if (recipe instanceof ShapedRecipe) return "Crafting Table · Shaped";
        if (recipe.getType() == RecipeType.CRAFTING) return "Crafting Table · Shapeless / Special";
        return humanize(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()).getPath());
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        PTScreenTheme.slot(graphics, x, y);
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Removes one character at a time until the text plus "…" fits. If even "…" alone is too wide,
     * the loop empties the string and returns just the ellipsis.
     */
    private String trim(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        while (!text.isEmpty() && font.width(text + ellipsis) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, which lets the search box take focus. Only left clicks
        // reach the sidebar and list.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        int sideX = leftPos + 7;
        int bodyY = topPos + 26;
        // Rebuilds the sidebar rows exactly as renderCategories lays them out: x = sideX+4, 77×17
        // px, 18 px apart from bodyY+24.
        int rowY = bodyY + 24;
        for (Category value : Category.values()) {
            if (inside(mouseX, mouseY, sideX + 4, rowY, SIDEBAR_W - 15, 17)) {
                category = value;
                // Clearing the search makes the chosen section take effect. The explicit reset and
                // selection below apply whether or not the box held text.
                if (searchBox != null) searchBox.setValue("");
                listScroll = 0;
                selectFirstVisible();
                return true;
            }
            rowY += 18;
        }

        int listX = leftPos + SIDEBAR_W + 7;
        int listStartY = bodyY + 42;
        // The list hit area covers all 8 row slots (152 px). For example, mouseY = listStartY+40
        // gives row 2 and index listScroll+2. Clicks on empty rows past the last entry fall
        // through and return false.
        if (inside(mouseX, mouseY, listX + 4, listStartY, LIST_W - 8, LIST_VISIBLE * ROW_H)) {
            int row = ((int) mouseY - listStartY) / ROW_H;
            List<ManualEntry> visible = visibleEntries();
            int index = listScroll + row;
            if (index >= 0 && index < visible.size()) {
                selected = visible.get(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves the list by exactly one row per scroll event, whatever the wheel delta and
        // wherever the pointer is. Positive scrollY (up) moves toward the top.
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        List<ManualEntry> visible = visibleEntries();
        int maxScroll = Math.max(0, visible.size() - LIST_VISIBLE);
        // When every entry fits in the 8 rows, the event is left unconsumed.
        if (maxScroll <= 0) return false;
        if (scrollY > 0.0) listScroll = Math.max(0, listScroll - 1);
        else if (scrollY < 0.0) listScroll = Math.min(maxScroll, listScroll + 1);
        return true;
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so adjacent 18 px sidebar rows
     * never both claim a point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Treats '/' like '_', skips the empty parts left by repeated separators, and capitalises only
     * the first letter of each word. For example, "refine/iron_concentrate" becomes "Refine Iron
     * Concentrate".
     */
    private static String humanize(String path) {
        String[] parts = path.replace('/', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Returning false keeps a single-player world running while the manual is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
