/*
 * Draws and drives the client-side management window for a terraforming machine: five tabbed pages
 * on the left and a side column of machine slots, player inventory and install hints that appears
 * on every page. Each frame, renderBg draws the frames and gauges for the selected page and the
 * side panel, renderManagementLabels draws the matching text and icons, and render adds hover
 * tooltips last. The only state kept here is the selected page; every value shown is read from the
 * menu. Clicks switch tabs, send a quick-install request for a shift-clicked upgrade item, or send
 * a removal request for an installed card on the upgrades page, all through the menu's
 * button-click channel, and any other click goes to the base class. Card coordinates are repeated
 * in the background, label, tooltip and hit-test code, so a layout change must be made in all of
 * them.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.menu.TerraformerMenu;
import com.solnonex.planetaryterraforming.restoration.TerraformerEpochMaterials;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeRegistry;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeTier;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Client GUI for the Terraformer.
 */
public class TerraformerScreen extends PTManagementScreen<TerraformerMenu> {

    /**
     * Panel size in pixels, passed to the base screen constructor.
     */
    private static final int GUI_WIDTH = 460;
    private static final int GUI_HEIGHT = 278;

    /**
     * Values of the page field; every switch over it sends any unmatched value, including
     * PAGE_OVERVIEW, to its default branch, which draws the overview.
     */
    private static final int PAGE_OVERVIEW = 0;
    private static final int PAGE_RESTORATION = 1;
    private static final int PAGE_UPGRADES = 2;
    private static final int PAGE_POWER = 3;
    private static final int PAGE_DIAGNOSTICS = 4;

    // Main tabs.
    private static final int TAB_OVERVIEW_X = 10, TAB_OVERVIEW_W = 52;
    /**
     * Tab x positions and widths; mouseClicked passes the same pairs to tabHit, so drawn tabs and
     * click areas stay aligned as long as both read these constants.
     */
    private static final int TAB_RESTORE_X = 64, TAB_RESTORE_W = 50;
    private static final int TAB_UPGRADES_X = 116, TAB_UPGRADES_W = 62;
    private static final int TAB_POWER_X = 180, TAB_POWER_W = 44;
    private static final int TAB_DIAG_X = 226, TAB_DIAG_W = 44;

    // Persistent side panel.
    private static final int SIDE_X = 272;
    /**
     * SIDE_X and SIDE_W bound the right-hand column drawn on every page; the hint text in
     * renderSideLabels is fitted to 162 pixels to stay inside it.
     */
    private static final int SIDE_W = 178;

    /**
     * Parallel to MACHINE_SLOT_LABELS: entry i gives the left x of a slot background and of its
     * caption, which is centered 9 pixels to the right.
     */
    private static final int[] MACHINE_SLOT_X = {278, 310, 342, 374, 406};
    private static final String[] MACHINE_SLOT_LABELS = {"Fuel", "Grow", "Water", "Out", "Upg"};

    /**
     * Four input slot backgrounds in the lower row of the side panel, each captioned Input by
     * renderSideLabels.
     */
    private static final int[] FEEDSTOCK_SLOT_X = {294, 326, 358, 390};

    /**
     * UPGRADE_TYPES, UPGRADE_LABELS and UPGRADE_BUTTON_IDS are index-aligned, so entry i of each
     * describes the same card. Six entries fill a two-column grid of three rows that ends at y
     * 204, just above the module cards at y 209.
     */
    private static final TerraformerUpgradeType[] UPGRADE_TYPES = {
            TerraformerUpgradeType.RANGE,
            TerraformerUpgradeType.SPEED,
            TerraformerUpgradeType.EFFICIENCY,
            TerraformerUpgradeType.RESTORATION,
            TerraformerUpgradeType.ENERGY_CAPACITY,
            TerraformerUpgradeType.RESERVOIR
    };

    private static final String[] UPGRADE_LABELS = {"Range", "Speed", "Efficiency", "Restoration", "Capacity", "Reservoir"};

    /**
     * Removal request sent when card i is clicked; reordering UPGRADE_TYPES without reordering
     * this array would send the request for a different upgrade than the card shows.
     */
    private static final int[] UPGRADE_BUTTON_IDS = {TerraformerMenu.BUTTON_REMOVE_RANGE, TerraformerMenu.BUTTON_REMOVE_SPEED, TerraformerMenu.BUTTON_REMOVE_EFFICIENCY, TerraformerMenu.BUTTON_REMOVE_RESTORATION, TerraformerMenu.BUTTON_REMOVE_ENERGY_CAPACITY, TerraformerMenu.BUTTON_REMOVE_RESERVOIR};

    /**
     * Selected page; it lives only on this screen instance and starts at the overview whenever an
     * instance is created.
     */
    private int page = PAGE_OVERVIEW;

    public TerraformerScreen(TerraformerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
        // Player inventory caption position, read back by renderSideLabels when it draws the
        // inventory title in the side column.
        this.inventoryLabelX = 278;
        this.inventoryLabelY = 112;
    }

    @Override
    protected String managementStatusLabel() {
        // Checks run in priority order: a fully restored planet wins over a starvation warning,
        // and starvation is reported only when both modules are installed and the menu reports
        // required feedstock missing. managementStatusColor repeats these conditions, so label and
        // color must be changed together.
        if (menu.isPlanetFullyRestored()) return "PLANET RESTORED";
        if (menu.hasHydrationModule() && menu.hasGrowthModule() && !menu.hasAllRequiredFeedstock()) return "FEEDSTOCK STARVED";
        return "EPOCH " + menu.getPlanetEpoch();
    }

    @Override
    protected int managementStatusColor() {
        if (menu.isPlanetFullyRestored()) return PTScreenTheme.GOOD;
        if (menu.hasHydrationModule() && menu.hasGrowthModule() && !menu.hasAllRequiredFeedstock()) return PTScreenTheme.WARNING;
        return PTScreenTheme.ACCENT;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips come after super.render so they are painted over what it drew; each tooltip
        // method returns at once unless its own page is selected, so at most one of them draws in
        // a frame.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Draw interactive help above page content.
        renderRemovalTooltip(graphics, mouseX, mouseY);
        renderRequirementTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Order is frame, tabs, page background, then the side panel, which is drawn on every page
        // whatever the selected tab.
        drawFrame(graphics);

        drawTab(graphics, "OVERVIEW", TAB_OVERVIEW_X, TAB_OVERVIEW_W, page == PAGE_OVERVIEW);
        drawTab(graphics, "RESTORE", TAB_RESTORE_X, TAB_RESTORE_W, page == PAGE_RESTORATION);
        drawTab(graphics, "UPGRADES", TAB_UPGRADES_X, TAB_UPGRADES_W, page == PAGE_UPGRADES);
        drawTab(graphics, "POWER", TAB_POWER_X, TAB_POWER_W, page == PAGE_POWER);
        drawTab(graphics, "DIAG", TAB_DIAG_X, TAB_DIAG_W, page == PAGE_DIAGNOSTICS);

        switch (page) {
            case PAGE_RESTORATION -> drawRestorationPage(graphics);
            case PAGE_UPGRADES -> drawUpgradesPage(graphics, mouseX, mouseY);
            case PAGE_POWER -> drawPowerPage(graphics);
            case PAGE_DIAGNOSTICS -> drawDiagnosticsPage(graphics);
            default -> drawOverviewPage(graphics);
        }

        drawPersistentSidePanel(graphics);
    }

    private void drawPersistentSidePanel(GuiGraphics graphics) {
        // Raised block behind the slots: machine slot backgrounds at y 61 and feedstock
        // backgrounds at y 90, under captions drawn at y 49 and 78 by renderSideLabels.
        drawRaisedPanel(graphics, SIDE_X, 27, SIDE_W, 84);
        for (int x : MACHINE_SLOT_X) drawSlot(graphics, x, 61);
        for (int x : FEEDSTOCK_SLOT_X) drawSlot(graphics, x, 90);

        drawInventoryWell(graphics, SIDE_X, 116, SIDE_W, 92, 278, 123, 181);

        // Bottom panel that holds the quick-install hint text drawn by renderSideLabels.
        drawPanel(graphics, SIDE_X, 214, SIDE_W, 50);
    }

    private void drawOverviewPage(GuiGraphics graphics) {
        drawPanel(graphics, 10, 51, 252, 62);
        // Restoration progress is kept in tenths of a percent, so the gauge maximum is 1000; a
        // value of 734 fills the bar to 73.4%, matching the text from restorationPercentText.
        drawGauge(graphics, 24, 86, 224, 9, menu.getPlanetRestorationX10(), 1000, PTScreenTheme.GOOD);

        drawPanel(graphics, 10, 121, 122, 121);
        // Left resource column: the energy, water and growth bars sit just below the value pairs
        // drawn at y 140, 170 and 200 by renderOverviewLabels.
        drawGauge(graphics, 24, 151, 94, 7, menu.getEnergyStored(), menu.getMaxEnergyStored(), PTScreenTheme.ENERGY);
        drawGauge(graphics, 24, 181, 94, 7, menu.getWaterAmount(), menu.getWaterCapacity(), PTScreenTheme.WATER);
        drawGauge(graphics, 24, 211, 94, 7, menu.getGrowthCharge(), menu.getMaxGrowthCharge(), PTScreenTheme.GOOD);

        // Right panel has no graphics of its own; renderOverviewLabels fills it with output
        // statistics.
        drawPanel(graphics, 140, 121, 122, 121);
    }

    private void drawRestorationPage(GuiGraphics graphics) {
        drawPanel(graphics, 10, 51, 252, 74);
        drawGauge(graphics, 24, 91, 224, 10, menu.getPlanetRestorationX10(), 1000, PTScreenTheme.GOOD);

        drawPanel(graphics, 10, 133, 122, 137);
        drawPanel(graphics, 140, 133, 122, 137);

        // Rows are stacked only for lanes with a positive target, so they close up instead of
        // leaving gaps: with targets in lanes 0 and 2 only, lane 0 sits at y 151 and lane 2 at y
        // 185. renderRestorationLabels and renderRequirementTooltip repeat this loop and must
        // produce the same rows.
        int visible = 0;
        for (int lane = 0; lane < 4; lane++) {
            if (menu.getEpochMaterialTarget(lane) <= 0) continue;
            int rowY = 151 + visible * 34;
            drawRaisedPanel(graphics, 16, rowY, 110, 29);
            visible++;
        }

        // Right column cards: hydration at y 151, growth at 178, and water at 205 only when the
        // epoch has a water target, the same test used by the label and tooltip code.
        drawRaisedPanel(graphics, 146, 151, 110, 23);
        drawRaisedPanel(graphics, 146, 178, 110, 23);
        if (menu.getEpochWaterTarget() > 0) drawRaisedPanel(graphics, 146, 205, 110, 23);

        // Three 34-pixel chips spaced 36 apart, at x 146, 182 and 218, for the epoch 5 to 7
        // modules; the tooltip hit boxes use these same positions.
        for (int i = 0; i < 3; i++) {
            drawRaisedPanel(graphics, 146 + i * 36, 235, 34, 29);
        }
    }

    private void drawUpgradesPage(GuiGraphics graphics, int mouseX, int mouseY) {
        drawPanel(graphics, 10, 51, 252, 191);

        // Three cards at x 12, 96 and 180 for the epoch modules; getRemovalButtonAt tests these
        // same rectangles.
        for (int i = 0; i < 3; i++) {
            drawRaisedPanel(graphics, 12 + 84 * i, 244, 80, 28);
        }

        // Upgrade rows are drawn in two columns.
        for (int i = 0; i < UPGRADE_TYPES.length; i++) {
            // Card i sits at column i % 2 and row i / 2, so i = 3 lands at x 138, y 126; the label
            // loop and the removal hit test compute the same positions.
            int col = i % 2;
            int row = i / 2;
            int x = 18 + col * 120;
            int y = 83 + row * 43;
            drawRaisedPanel(graphics, x, y, 106, 35);
            // Only installed upgrades get the hover tint, the same condition getRemovalButtonAt
            // uses, so the highlight marks exactly the cards a click would remove. The mouse is
            // made local to compare with card positions, then leftPos and topPos are added back
            // because fill takes screen coordinates.
            if (menu.getUpgradeLevel(UPGRADE_TYPES[i]) > 0) {
                int localMouseX = mouseX - leftPos;
                int localMouseY = mouseY - topPos;
                if (inside(localMouseX, localMouseY, x, y, 106, 35)) {
                    // Color is ARGB with alpha byte 0x22, so the fill is a faint translucent tint
                    // over the card.
                    graphics.fill(leftPos + x, topPos + y, leftPos + x + 106, topPos + y + 35, 0x223DADEB);
                }
            }
        }
        // Hydration and growth module cards below the upgrade grid; their rectangles are repeated
        // in getRemovalButtonAt.
        drawRaisedPanel(graphics, 18, 209, 106, 32);
        drawRaisedPanel(graphics, 138, 209, 106, 32);
    }

    private void drawPowerPage(GuiGraphics graphics) {
        drawPanel(graphics, 10, 51, 252, 78);
        drawGauge(graphics, 24, 84, 224, 9, menu.getEnergyStored(), menu.getMaxEnergyStored(), PTScreenTheme.ENERGY);
        // The maximum is floored at 1 so the gauge never receives zero or a negative maximum while
        // the burner is idle; renderPowerLabels reports that case in text.
        drawGauge(graphics, 24, 108, 224, 7, menu.getBurnTime(), Math.max(1, menu.getMaxBurnTime()), PTScreenTheme.WARNING);

        drawPanel(graphics, 10, 137, 122, 105);
        drawGauge(graphics, 24, 175, 94, 7, menu.getWaterAmount(), menu.getWaterCapacity(), PTScreenTheme.WATER);
        drawGauge(graphics, 24, 207, 94, 7, menu.getGrowthCharge(), menu.getMaxGrowthCharge(), PTScreenTheme.GOOD);

        drawPanel(graphics, 140, 137, 122, 105);
    }

    private void drawDiagnosticsPage(GuiGraphics graphics) {
        // A single panel; every diagnostics row is drawn as text by renderDiagnosticsLabels.
        drawPanel(graphics, 10, 51, 252, 191);
    }

    @Override
    protected void renderManagementLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Text pass for the same page whose background renderBg drew, followed by side-panel
        // labels on every page.
        switch (page) {
            case PAGE_RESTORATION -> renderRestorationLabels(graphics);
            case PAGE_UPGRADES -> renderUpgradeLabels(graphics);
            case PAGE_POWER -> renderPowerLabels(graphics);
            case PAGE_DIAGNOSTICS -> renderDiagnosticsLabels(graphics);
            default -> renderOverviewLabels(graphics);
        }
        renderSideLabels(graphics);
    }

    private void renderOverviewLabels(GuiGraphics graphics) {
        graphics.drawString(font, "PLANETARY RESTORATION", 20, 59, PTScreenTheme.TEXT, false);
        graphics.drawString(font, stageName(), 20, 72, PTScreenTheme.MUTED, false);
        String epoch = "Epoch " + menu.getPlanetEpoch();
        // Right-aligned to x 248 by subtracting the string's pixel width from it; the percentage
        // below uses the same pattern.
        graphics.drawString(font, epoch, 248 - font.width(epoch), 72, PTScreenTheme.ACCENT, false);

        String progress = restorationPercentText();
        graphics.drawString(font, progress, 248 - font.width(progress), 99, PTScreenTheme.TEXT, false);

        graphics.drawString(font, "RESOURCES", 20, 129, PTScreenTheme.TEXT, false);
        // compactNumber formats each side of current/max; the right edge at 118 keeps values
        // inside the 122-wide panel that starts at x 10.
        valuePair(graphics, "Power", compactNumber(menu.getEnergyStored()) + "/" + compactNumber(menu.getMaxEnergyStored()) + " FE", 20, 140, 118);
        valuePair(graphics, "Water", compactNumber(menu.getWaterAmount()) + "/" + compactNumber(menu.getWaterCapacity()) + " mB", 20, 170, 118);
        valuePair(graphics, "Growth", compactNumber(menu.getGrowthCharge()) + "/" + compactNumber(menu.getMaxGrowthCharge()), 20, 200, 118);

        graphics.drawString(font, "EFFECTIVE OUTPUT", 150, 129, PTScreenTheme.TEXT, false);
        statLine(graphics, "Radius", menu.getTerraformingRadius() + " blocks", 150, 146);
        statLine(graphics, "Work rate", menu.getWorkAttemptsPerSecond() + "/s", 150, 165);
        // Percent values from the menu are shown as multipliers, so 125 reads x1.25.
        statLine(graphics, "FE cost", multiplier(menu.getCombinedEnergyCostPercent()), 150, 184);
        statLine(graphics, "Restoration", multiplier(menu.getRestorationInfluencePercent()), 150, 203);
        // moduleCount adds one per installed flag of the five modules, so the total is at most 5.
        statLine(graphics, "Modules", moduleCount() + "/5", 150, 222);
    }

    private void renderRestorationLabels(GuiGraphics graphics) {
        graphics.drawString(font, "GLOBAL RESTORATION", 20, 59, PTScreenTheme.TEXT, false);
        graphics.drawString(font, stageName(), 20, 73, PTScreenTheme.MUTED, false);
        graphics.drawString(font, "Epoch " + menu.getPlanetEpoch(), 20, 106, PTScreenTheme.ACCENT, false);
        String progress = restorationPercentText();
        graphics.drawString(font, progress, 248 - font.width(progress), 106, PTScreenTheme.TEXT, false);

        // The header and material labels use getEpochTarget, while the stage line and epoch text
        // above use getPlanetEpoch.
        graphics.drawString(font, "EPOCH " + menu.getEpochTarget() + " MATERIALS", 20, 141, PTScreenTheme.TEXT, false);
        int visible = 0;
        for (int lane = 0; lane < 4; lane++) {
            int target = menu.getEpochMaterialTarget(lane);
            if (target <= 0) continue;
            int rowY = 151 + visible * 34;
            int stored = menu.getEpochMaterial(lane);
            String name = TerraformerEpochMaterials.label(menu.getEpochTarget(), lane);
            ItemStack icon = epochMaterialIcon(menu.getEpochTarget(), lane);
            // Lanes with no icon in epochMaterialIcon get an empty stack and show text only.
            if (!icon.isEmpty()) graphics.renderItem(icon, 20, rowY + 6);
            drawFittedString(graphics, name, 40, rowY + 5, 67, PTScreenTheme.TEXT);
            String amount = compactNumber(stored) + "/" + compactNumber(target);
            // Amount turns to the good color once stored reaches the target; an equal count
            // already counts as met.
            drawFittedString(graphics, amount, 40, rowY + 17, 67, stored >= target ? PTScreenTheme.GOOD : PTScreenTheme.MUTED);
            drawStatusIndicator(graphics, 111, rowY + 9, stored >= target ? PTScreenTheme.GOOD : PTScreenTheme.WARNING);
            visible++;
        }
        // Shown when no lane has a positive target, centered in the left panel.
        if (visible == 0) centered(graphics, "Materials complete", 71, 184, PTScreenTheme.GOOD);

        graphics.drawString(font, "REQUIRED SYSTEMS", 150, 141, PTScreenTheme.TEXT, false);
        renderModuleRequirement(graphics, "Hydration", PlanetaryTerraforming.HYDRATION_MODULE.get(), menu.hasHydrationModule(), 151);
        renderModuleRequirement(graphics, "Growth", PlanetaryTerraforming.GROWTH_MODULE.get(), menu.hasGrowthModule(), 178);
        // Water card appears only with a positive water target, the same test renderBg and the
        // tooltip use.
        if (menu.getEpochWaterTarget() > 0) {
            graphics.renderItem(new ItemStack(Items.WATER_BUCKET), 151, 208);
            drawFittedString(graphics, "Water", 171, 208, 62, PTScreenTheme.TEXT);
            String water = compactNumber(menu.getEpochWater()) + "/" + compactNumber(menu.getEpochWaterTarget());
            drawFittedString(graphics, water, 171, 219, 62, menu.getEpochWater() >= menu.getEpochWaterTarget() ? PTScreenTheme.GOOD : PTScreenTheme.MUTED);
            drawStatusIndicator(graphics, 240, 211, menu.getEpochWater() >= menu.getEpochWaterTarget() ? PTScreenTheme.GOOD : PTScreenTheme.WARNING);
        }
        // A chip warns when the epoch target has reached its epoch and the module is missing; with
        // target 6, missing E5 and E6 chips warn while E7 shows disabled.
        renderBossModuleChip(graphics, 0, "E5", PlanetaryTerraforming.THERMAL_RESTORATION_MODULE.get(), menu.hasThermalRestorationModule(), menu.getEpochTarget() >= 5);
        renderBossModuleChip(graphics, 1, "E6", PlanetaryTerraforming.ATMOSPHERIC_STABILIZATION_MODULE.get(), menu.hasAtmosphericStabilizationModule(), menu.getEpochTarget() >= 6);
        renderBossModuleChip(graphics, 2, "E7", PlanetaryTerraforming.PLANETARY_GENESIS_MODULE.get(), menu.hasPlanetaryGenesisModule(), menu.getEpochTarget() >= 7);
    }

    private void renderModuleRequirement(GuiGraphics graphics, String label, Item item, boolean installed, int y) {
        graphics.renderItem(new ItemStack(item), 151, y + 3);
        drawFittedString(graphics, label, 171, y + 5, 62, PTScreenTheme.TEXT);
        drawStatusIndicator(graphics, 240, y + 6, installed ? PTScreenTheme.GOOD : PTScreenTheme.WARNING);
    }

    private void renderBossModuleChip(GuiGraphics graphics, int index, String shortName, Item item, boolean installed, boolean requiredNow) {
        // x is one pixel right of the chip background at 146 + index * 36, so the icon sits inside
        // it, and the caption is centered under it at x + 17.
        int x = 147 + index * 36;
        graphics.renderItem(new ItemStack(item), x + 1, 238);
        centered(graphics, shortName, x + 17, 255, PTScreenTheme.TEXT);
        // Installed takes precedence; otherwise requiredNow picks warning over disabled.
        drawStatusIndicator(graphics, x + 21, 237, installed ? PTScreenTheme.GOOD : requiredNow ? PTScreenTheme.WARNING : PTScreenTheme.DISABLED);
    }

    /**
     * Fixed icon table by epoch and lane; any pair not listed, including every lane 3 and any
     * epoch outside 1 to 7, returns ItemStack.EMPTY, which the caller skips.
     */
    private ItemStack epochMaterialIcon(int epoch, int lane) {
        return switch (epoch) {
            case 1 -> switch (lane) {
                case 0 -> new ItemStack(Items.TERRACOTTA);
                case 1 -> new ItemStack(Items.STONE);
                case 2 -> new ItemStack(Items.GRAVEL);
                default -> ItemStack.EMPTY;
            };
            case 2 -> switch (lane) {
                case 0 -> new ItemStack(Items.SAND);
                case 1 -> new ItemStack(Items.SANDSTONE);
                case 2 -> new ItemStack(Items.TERRACOTTA);
                default -> ItemStack.EMPTY;
            };
            case 3 -> switch (lane) {
                case 0 -> new ItemStack(Items.DIRT);
                case 1 -> new ItemStack(Items.CLAY);
                case 2 -> new ItemStack(Items.GRAVEL);
                default -> ItemStack.EMPTY;
            };
            case 4 -> lane == 0 ? new ItemStack(Items.SAND) : ItemStack.EMPTY;
            case 5 -> lane == 0 ? new ItemStack(Items.COAL) : ItemStack.EMPTY;
            case 6 -> switch (lane) {
                case 0 -> new ItemStack(Items.WHEAT_SEEDS);
                case 1 -> new ItemStack(Items.OAK_SAPLING);
                case 2 -> new ItemStack(Items.MOSS_BLOCK);
                default -> ItemStack.EMPTY;
            };
            case 7 -> switch (lane) {
                case 0 -> new ItemStack(Items.MOSS_BLOCK);
                case 1 -> new ItemStack(Items.WHEAT_SEEDS);
                case 2 -> new ItemStack(Items.OAK_SAPLING);
                default -> ItemStack.EMPTY;
            };
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Same grid formula as drawUpgradesPage, so each entry's text lands on its card.
     */
    private void renderUpgradeLabels(GuiGraphics graphics) {
        graphics.drawString(font, "INSTALLED UPGRADES", 20, 57, PTScreenTheme.TEXT, false);
        graphics.drawString(font, "Click an installed upgrade to remove it", 20, 70, PTScreenTheme.MUTED, false);
        for (int i = 0; i < UPGRADE_TYPES.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int x = 18 + col * 120;
            int y = 83 + row * 43;
            renderUpgradeEntry(graphics, UPGRADE_TYPES[i], UPGRADE_LABELS[i], x, y);
        }
        renderModuleEntry(graphics, "Hydration", menu.hasHydrationModule(), PlanetaryTerraforming.HYDRATION_MODULE.get(), 18, 209);
        renderModuleEntry(graphics, "Growth", menu.hasGrowthModule(), PlanetaryTerraforming.GROWTH_MODULE.get(), 138, 209);
        // Text for the three module cards at the bottom; drawBossModuleChip starts 4 pixels right
        // of the card backgrounds at 12 + 84 * index.
        drawBossModuleChip(graphics, 0, "E5 THERMAL", menu.hasThermalRestorationModule());
        drawBossModuleChip(graphics, 1, "E6 ATMOS", menu.hasAtmosphericStabilizationModule());
        drawBossModuleChip(graphics, 2, "E7 GENESIS", menu.hasPlanetaryGenesisModule());
    }

    private void drawBossModuleChip(GuiGraphics graphics, int index, String name, boolean installed) {
        int x = 16 + 84 * index;
        // Both lines are fitted to 78 pixels so they stay inside the 80-wide card.
        drawFittedString(graphics, name, x, 247, 78, PTScreenTheme.TEXT);
        drawFittedString(graphics, installed ? "Installed" : "Not installed", x, 258, 78, installed ? PTScreenTheme.GOOD : PTScreenTheme.MUTED);
    }

    private void renderPowerLabels(GuiGraphics graphics) {
        graphics.drawString(font, "POWER SYSTEM", 20, 59, PTScreenTheme.TEXT, false);
        valuePair(graphics, "Stored FE", compactNumber(menu.getEnergyStored()) + "/" + compactNumber(menu.getMaxEnergyStored()), 20, 72, 248);
        // A zero or negative maximum burn time is shown as an idle burner instead of a counter.
        String burn = menu.getMaxBurnTime() > 0 ? "Fuel burn " + compactNumber(menu.getBurnTime()) + "/" + compactNumber(menu.getMaxBurnTime()) : "Fuel burner idle";
        graphics.drawString(font, burn, 20, 118, PTScreenTheme.MUTED, false);

        graphics.drawString(font, "PROCESS RESERVES", 20, 145, PTScreenTheme.TEXT, false);
        valuePair(graphics, "Water", compactNumber(menu.getWaterAmount()) + "/" + compactNumber(menu.getWaterCapacity()) + " mB", 20, 158, 118);
        valuePair(graphics, "Growth", compactNumber(menu.getGrowthCharge()) + "/" + compactNumber(menu.getMaxGrowthCharge()), 20, 190, 118);

        graphics.drawString(font, "EFFICIENCY", 150, 145, PTScreenTheme.TEXT, false);
        statLine(graphics, "FE multiplier", multiplier(menu.getCombinedEnergyCostPercent()), 150, 163);
        // Tiers are shown out of 5, like the level text on the upgrade cards.
        statLine(graphics, "Capacity tier", menu.getUpgradeLevel(TerraformerUpgradeType.ENERGY_CAPACITY) + "/5", 150, 184);
        statLine(graphics, "Reservoir tier", menu.getUpgradeLevel(TerraformerUpgradeType.RESERVOIR) + "/5", 150, 205);
    }

    private void renderDiagnosticsLabels(GuiGraphics graphics) {
        graphics.drawString(font, "TERRAFORMER DIAGNOSTICS", 20, 59, PTScreenTheme.TEXT, false);
        // Planet data is always passed as good; the other rows are good when their value is above
        // zero or the part is installed, and otherwise use the warning color.
        diagnosticLine(graphics, "Planet data", true, "Epoch " + menu.getPlanetEpoch(), 20, 80);
        diagnosticLine(graphics, "Energy buffer", menu.getEnergyStored() > 0, compactNumber(menu.getEnergyStored()) + " FE", 20, 101);
        diagnosticLine(graphics, "Water reserve", menu.getWaterAmount() > 0, compactNumber(menu.getWaterAmount()) + " mB", 20, 122);
        diagnosticLine(graphics, "Growth charge", menu.getGrowthCharge() > 0, compactNumber(menu.getGrowthCharge()), 20, 143);
        diagnosticLine(graphics, "Hydration module", menu.hasHydrationModule(), menu.hasHydrationModule() ? "Installed" : "Not installed", 20, 164);
        diagnosticLine(graphics, "Growth module", menu.hasGrowthModule(), menu.hasGrowthModule() ? "Installed" : "Not installed", 20, 185);
        diagnosticLine(graphics, "Chunkloading", menu.hasChunkloadingUpgrade(), menu.hasChunkloadingUpgrade() ? "ACTIVE (1 chunk)" : "Not installed", 20, 206);
    }

    private void renderSideLabels(GuiGraphics graphics) {
        graphics.drawString(font, "MACHINE I/O", 280, 34, PTScreenTheme.TEXT, false);
        for (int i = 0; i < MACHINE_SLOT_X.length; i++) {
            // Captions are centered 9 pixels right of each slot x, above the slot backgrounds
            // drawn at y 61 and 90.
            centered(graphics, MACHINE_SLOT_LABELS[i], MACHINE_SLOT_X[i] + 9, 49, PTScreenTheme.MUTED);
        }
        for (int i = 0; i < FEEDSTOCK_SLOT_X.length; i++) {
            centered(graphics, "Input", FEEDSTOCK_SLOT_X[i] + 9, 78, PTScreenTheme.MUTED);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PTScreenTheme.MUTED, false);
        graphics.drawString(font, "QUICK INSTALL", 280, 222, PTScreenTheme.TEXT, false);
        // Hint split over two lines, each fitted to 162 pixels of the side column.
        drawFittedString(graphics, "Shift-click an upgrade or module", 280, 237, 162, PTScreenTheme.MUTED);
        drawFittedString(graphics, "in your inventory to install it.", 280, 249, 162, PTScreenTheme.MUTED);
    }

    /**
     * Level text is out of 5; the tier comes from TerraformerUpgradeTier.fromLevel, and an icon is
     * built with TerraformerUpgradeRegistry.createStack only when the tier is not NONE.
     */
    private void renderUpgradeEntry(GuiGraphics graphics, TerraformerUpgradeType type, String label, int x, int y) {
        int level = menu.getUpgradeLevel(type);
        TerraformerUpgradeTier tier = TerraformerUpgradeTier.fromLevel(level);
        graphics.drawString(font, label + "  " + level + "/5", x + 6, y + 5, level > 0 ? PTScreenTheme.TEXT : PTScreenTheme.MUTED, false);
        graphics.drawString(font, tier.getDisplayName(), x + 6, y + 18, level > 0 ? PTScreenTheme.GOOD : PTScreenTheme.DISABLED, false);
        if (tier != TerraformerUpgradeTier.NONE) {
            ItemStack stack = TerraformerUpgradeRegistry.createStack(type, tier);
            graphics.renderItem(stack, x + 84, y + 9);
        }
    }

    /**
     * The module icon is drawn only when installed; otherwise the card shows text alone.
     */
    private void renderModuleEntry(GuiGraphics graphics, String label, boolean installed, Item item, int x, int y) {
        graphics.drawString(font, label, x + 6, y + 5, installed ? PTScreenTheme.TEXT : PTScreenTheme.MUTED, false);
        graphics.drawString(font, installed ? "Installed" : "Not installed", x + 6, y + 18, installed ? PTScreenTheme.GOOD : PTScreenTheme.DISABLED, false);
        if (installed) {
            graphics.renderItem(new ItemStack(item), x + 84, y + 8);
        }
    }

    private void moduleLine(GuiGraphics graphics, String label, boolean installed, int x, int y) {
        graphics.drawString(font, label, x, y, PTScreenTheme.MUTED, false);
        String state = installed ? "INSTALLED" : "MISSING";
        graphics.drawString(font, state, 248 - font.width(state), y, installed ? PTScreenTheme.GOOD : PTScreenTheme.WARNING, false);
    }

    private void feedstockLine(GuiGraphics graphics, String label, int stored, int feedstockFlag, int x, int y) {
        boolean required = menu.isFeedstockRequired(feedstockFlag);
        boolean available = stored > 0;
        String shownLabel = required ? label + "*" : label;
        String value = compactNumber(stored) + "/" + compactNumber(menu.getMaxFeedstockCapacity());

        graphics.drawString(font, shownLabel, x, y, required ? PTScreenTheme.TEXT : PTScreenTheme.MUTED, false);

        int right = x + 86 + 16;
        int color = required && !available ? PTScreenTheme.WARNING : available ? PTScreenTheme.GOOD : PTScreenTheme.MUTED;
        graphics.drawString(font, value, right - font.width(value), y, color, false);
    }

    /**
     * The indicator is pinned at x 235 and the value fitted into 101 pixels from x 128 whatever x
     * is passed, so only the label follows x.
     */
    private void diagnosticLine(GuiGraphics graphics, String label, boolean good, String value, int x, int y) {
        int color = good ? PTScreenTheme.GOOD : PTScreenTheme.WARNING;
        graphics.drawString(font, label, x, y, PTScreenTheme.MUTED, false);
        drawStatusIndicator(graphics, 235, y - 1, color);
        drawFittedString(graphics, value, 128, y, 101, color);
    }

    /**
     * Value is right-aligned 102 pixels past x; from x 150 that edge is 252, inside the right
     * panel that ends at 262.
     */
    private void statLine(GuiGraphics graphics, String label, String value, int x, int y) {
        graphics.drawString(font, label, x, y, PTScreenTheme.MUTED, false);
        int right = x + 102;
        graphics.drawString(font, value, right - font.width(value), y, PTScreenTheme.TEXT, false);
    }

    /**
     * Like statLine, but the caller chooses the right edge for the value.
     */
    private void valuePair(GuiGraphics graphics, String label, String value, int x, int y, int right) {
        graphics.drawString(font, label, x, y, PTScreenTheme.MUTED, false);
        graphics.drawString(font, value, right - font.width(value), y, PTScreenTheme.TEXT, false);
    }

    private String multiplier(int percent) {
        // Locale.ROOT keeps a dot as decimal separator in any user locale; 100 gives x1.00 and 87
        // gives x0.87.
        return String.format(Locale.ROOT, "x%.2f", percent / 100.0D);
    }

    private String restorationPercentText() {
        // Menu value is in tenths of a percent: 734 becomes 73.4%, and %% prints a literal percent
        // sign.
        return String.format(Locale.ROOT, "%.1f%%", menu.getPlanetRestorationX10() / 10.0D);
    }

    private int moduleCount() {
        return (menu.hasHydrationModule() ? 1 : 0)
                + (menu.hasGrowthModule() ? 1 : 0)
                + (menu.hasThermalRestorationModule() ? 1 : 0)
                + (menu.hasAtmosphericStabilizationModule() ? 1 : 0)
                + (menu.hasPlanetaryGenesisModule() ? 1 : 0);
    }

    private String stageName() {
        // Full restoration overrides the epoch; epochs 0 to 6 have their own names and any other
        // value, such as 7, reads Final Convergence.
        if (menu.isPlanetFullyRestored()) return "Fully Restored";
        return switch (menu.getPlanetEpoch()) {
            case 0 -> "Dormant";
            case 1 -> "Initial Recovery";
            case 2 -> "Regional Recovery";
            case 3 -> "Geological Recovery";
            case 4 -> "Hydrological Recovery";
            case 5 -> "Biosphere Expansion";
            case 6 -> "Late Restoration";
            default -> "Final Convergence";
        };
    }

    private String nextStageName() {
        if (menu.isPlanetFullyRestored()) return "Complete";
        return switch (menu.getPlanetEpoch()) {
            case 0 -> "Initial Recovery";
            case 1 -> "Regional Recovery";
            case 2 -> "Geological Recovery";
            case 3 -> "Hydrological Recovery";
            case 4 -> "Biosphere Expansion";
            case 5 -> "Late Restoration";
            case 6 -> "Final Convergence";
            default -> "Full Restoration";
        };
    }

    private void renderRequirementTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hit tests use the rectangles from drawRestorationPage, in coordinates local to the
        // panel.
        if (page != PAGE_RESTORATION) return;
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        int visible = 0;
        // Repeats the background's compact row stacking so a hovered row maps to the right lane;
        // the first hit draws its tooltip and returns.
        for (int lane = 0; lane < 4; lane++) {
            int target = menu.getEpochMaterialTarget(lane);
            if (target <= 0) continue;
            int rowY = 151 + visible * 34;
            if (inside(x, y, 16, rowY, 110, 29)) {
                String label = TerraformerEpochMaterials.label(menu.getEpochTarget(), lane);
                graphics.renderTooltip(font, Component.literal(label + ": " + menu.getEpochMaterial(lane) + " / " + target + " supplied. Matching alternatives in this material group are accepted."), mouseX, mouseY);
                return;
            }
            visible++;
        }
        // At most one card tooltip can show; the water card is tested only when it is drawn.
        if (inside(x, y, 146, 151, 110, 23)) {
            graphics.renderTooltip(font, Component.literal("Hydration Module: " + (menu.hasHydrationModule() ? "installed" : "required for hydrological restoration")), mouseX, mouseY);
        } else if (inside(x, y, 146, 178, 110, 23)) {
            graphics.renderTooltip(font, Component.literal("Growth Module: " + (menu.hasGrowthModule() ? "installed" : "required for biosphere restoration")), mouseX, mouseY);
        } else if (menu.getEpochWaterTarget() > 0 && inside(x, y, 146, 205, 110, 23)) {
            graphics.renderTooltip(font, Component.literal("Water supply: " + menu.getEpochWater() + " / " + menu.getEpochWaterTarget() + " mB supplied toward this epoch."), mouseX, mouseY);
        } else if (inside(x, y, 146, 235, 34, 29)) {
            graphics.renderTooltip(font, Component.literal("Epoch 5 Thermal Restoration Module: " + (menu.hasThermalRestorationModule() ? "installed" : "not installed")), mouseX, mouseY);
        } else if (inside(x, y, 182, 235, 34, 29)) {
            graphics.renderTooltip(font, Component.literal("Epoch 6 Atmospheric Stabilization Module: " + (menu.hasAtmosphericStabilizationModule() ? "installed" : "not installed")), mouseX, mouseY);
        } else if (inside(x, y, 218, 235, 34, 29)) {
            graphics.renderTooltip(font, Component.literal("Epoch 7 Planetary Genesis Module: " + (menu.hasPlanetaryGenesisModule() ? "installed" : "not installed")), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Coordinates local to the panel's top-left, shared by every hit test below.
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;

        // Tabs are tested first and only for the left button; a hit switches the page and consumes
        // the click.
        if (button == 0) {
            if (tabHit(localX, localY, TAB_OVERVIEW_X, TAB_OVERVIEW_W)) {
                page = PAGE_OVERVIEW;
                return true;
            }
            if (tabHit(localX, localY, TAB_RESTORE_X, TAB_RESTORE_W)) {
                page = PAGE_RESTORATION;
                return true;
            }
            if (tabHit(localX, localY, TAB_UPGRADES_X, TAB_UPGRADES_W)) {
                page = PAGE_UPGRADES;
                return true;
            }
            if (tabHit(localX, localY, TAB_POWER_X, TAB_POWER_W)) {
                page = PAGE_POWER;
                return true;
            }
            if (tabHit(localX, localY, TAB_DIAG_X, TAB_DIAG_W)) {
                page = PAGE_DIAGNOSTICS;
                return true;
            }
        }

        // Shift-left-click on an installable upgrade or module item sends an install request as a
        // menu button click instead of the normal shift-move; it needs a client game mode to send
        // it.
        if (button == 0 && hasShiftDown() && minecraft != null && minecraft.gameMode != null) {
            Slot sourceSlot = getSlotUnderMouse();
            if (sourceSlot != null && sourceSlot.hasItem() && TerraformerBlockEntity.isInstallableUpgradeItem(sourceSlot.getItem())) {
                // indexOf gives -1 for a slot not in the menu, which fails the check below, so
                // such a click falls through.
                int sourceMenuSlot = menu.slots.indexOf(sourceSlot);
                // Button id 100 + slot index requests a quick install; only menu slots from index 9 are sent.
                if (sourceMenuSlot >= 9) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, TerraformerMenu.BUTTON_INSTALL_FROM_SLOT_BASE + sourceMenuSlot);
                    return true;
                }
            }
        }

        // Removal clicks count only on the upgrades page; getRemovalButtonAt returns -1 over empty
        // cards, so those clicks reach the base class.
        if (button == 0 && page == PAGE_UPGRADES && minecraft != null && minecraft.gameMode != null) {
            int removal = getRemovalButtonAt(localX, localY);
            if (removal >= 0) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, removal);
                return true;
            }
        }

        if (button == 0 && page == PAGE_DIAGNOSTICS) {
            // The diagnostics page has no click actions.
        }

        // Anything not handled above, such as normal slot interaction, goes to the base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int getRemovalButtonAt(double localX, double localY) {
        // Ids 0..5 are upgrade cards; 6, 7 and 10..12 are module cards.
        for (int i = 0; i < UPGRADE_TYPES.length; i++) {
            // Empty upgrade cards are skipped so they cannot be hit; the module tests below
            // likewise require the module to be installed.
            if (menu.getUpgradeLevel(UPGRADE_TYPES[i]) <= 0) continue;
            int col = i % 2;
            int row = i / 2;
            int x = 18 + col * 120;
            int y = 83 + row * 43;
            // The cast truncates the fractional mouse position toward zero before the rectangle
            // test.
            if (inside((int) localX, (int) localY, x, y, 106, 35)) {
                return UPGRADE_BUTTON_IDS[i];
            }
        }
        // Rectangles match the module cards drawn by drawUpgradesPage; the cards do not overlap
        // each other or the grid, so test order does not change the result.
        if (menu.hasHydrationModule() && inside((int) localX, (int) localY, 18, 209, 106, 32)) return TerraformerMenu.BUTTON_REMOVE_HYDRATION;
        if (menu.hasGrowthModule() && inside((int) localX, (int) localY, 138, 209, 106, 32)) return TerraformerMenu.BUTTON_REMOVE_GROWTH;
        if (menu.hasThermalRestorationModule() && inside((int) localX, (int) localY, 12, 244, 80, 28)) return TerraformerMenu.BUTTON_REMOVE_THERMAL;
        if (menu.hasAtmosphericStabilizationModule() && inside((int) localX, (int) localY, 96, 244, 80, 28)) return TerraformerMenu.BUTTON_REMOVE_ATMOSPHERIC;
        if (menu.hasPlanetaryGenesisModule() && inside((int) localX, (int) localY, 180, 244, 80, 28)) return TerraformerMenu.BUTTON_REMOVE_GENESIS;
        return -1;
    }

    private void renderRemovalTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page != PAGE_UPGRADES) return;
        // Uses the click hit test, so a tooltip appears exactly where a click would send a
        // removal, and empty cards give -1 and no tooltip.
        int buttonId = getRemovalButtonAt(mouseX - leftPos, mouseY - topPos);
        if (buttonId < 0) return;
        // Module ids get their own messages; cases 4 and 5 are compared as literal ids and
        // describe limits on stored energy and reserves, and any other upgrade id gets the generic
        // text.
        Component tooltip = switch (buttonId) {
            case TerraformerMenu.BUTTON_REMOVE_HYDRATION -> Component.literal("Click to remove Hydration Module.");
            case TerraformerMenu.BUTTON_REMOVE_GROWTH -> Component.literal("Click to remove Growth Module.");
            case TerraformerMenu.BUTTON_REMOVE_THERMAL -> Component.literal("Click to remove Thermal Restoration Module. Reinstall to continue Epoch 5 restoration.");
            case TerraformerMenu.BUTTON_REMOVE_ATMOSPHERIC -> Component.literal("Click to remove Atmospheric Stabilization Module. Reinstall to continue Epoch 6 restoration.");
            case TerraformerMenu.BUTTON_REMOVE_GENESIS -> Component.literal("Click to remove Planetary Genesis Module. Reinstall to continue Epoch 7 restoration.");
            case 4 -> Component.literal("Click to remove. Stored energy must be 100,000 FE or less.");
            case 5 -> Component.literal("Click to remove. Water must be <= 16,000 mB, Growth Charge <= 10,000, and each feedstock reserve <= 10,000.");
            default -> Component.literal("Click to remove and return this upgrade.");
        };
        graphics.renderTooltip(font, tooltip, mouseX, mouseY);
    }
}
