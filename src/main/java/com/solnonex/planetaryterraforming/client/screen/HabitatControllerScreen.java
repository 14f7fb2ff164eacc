/*
 * Draws a four-tab management screen for a habitat controller and turns left clicks into tab
 * switches, room paging and container button requests. Every figure comes from
 * HabitatControllerMenu getters read at draw time; the screen itself keeps only which tab is open
 * and which room page is shown. Backgrounds are drawn in renderBg and text in
 * renderManagementLabels, each branching on the same page field, and render adds a tooltip over
 * the six Systems panels after the parent has drawn. The Systems tab derives status texts, colors
 * and an alert count from fixed thresholds on menu values, while the Rooms and Repairs tabs send
 * button ids through the game mode.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.menu.HabitatControllerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class HabitatControllerScreen extends PTManagementScreen<HabitatControllerMenu> {
    private static final int GUI_WIDTH = 340;
    private static final int GUI_HEIGHT = 278;
    /**
     * Tab left edges are 79 apart and each tab is 74 wide, leaving a 5-pixel gap (10+74=84, next
     * tab at 89). The same constants are drawn in renderBg and hit-tested in mouseClicked, so
     * moving a tab needs only this value changed.
     */
    private static final int TAB_OVERVIEW_X = 10;
    private static final int TAB_SYSTEMS_X = 89;
    private static final int TAB_ROOMS_X = 168;
    private static final int TAB_REPAIR_X = 247;
    private static final int TAB_WIDTH = 74;
    /**
     * Page ids are compared with == in renderBg, renderManagementLabels and mouseClicked; in both
     * render dispatchers any value other than 0, 1 or 2 falls into the repairs branch.
     */
    private static final int PAGE_OVERVIEW = 0;
    private static final int PAGE_SYSTEMS = 1;
    private static final int PAGE_ROOMS = 2;
    private static final int PAGE_REPAIRS = 3;
    /**
     * Rows start at y 98 and step 27 pixels while each row panel is 22 high, so five rows span y
     * 98 to 233; mouseClicked treats that whole band as the remove-column hit area.
     */
    private static final int ROOM_ROWS_PER_PAGE = 5;
    private static final int ROOM_ROW_X = 18;
    private static final int ROOM_ROW_Y = 98;
    private static final int ROOM_ROW_WIDTH = 304;
    private static final int ROOM_ROW_HEIGHT = 27;
    /**
     * The remove button runs from x 244 to 311 inside a row panel spanning 18 to 321, and its
     * label is centered at 244+34 = 278.
     */
    private static final int REMOVE_X = 244;
    private static final int REMOVE_WIDTH = 68;
    /**
     * Both fields live only in this screen instance, so a newly built screen opens on the overview
     * tab and the first room page; roomPage is pulled back into range only by
     * renderRoomsBackground.
     */
    private int page = PAGE_OVERVIEW;
    private int roomPage = 0;

    public HabitatControllerScreen(HabitatControllerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
    }

    @Override
    protected String managementStatusLabel() { return this.menu.isSealIntact() ? "SEAL INTACT" : "LEAK DETECTED"; }

    /**
     * These two colors pair with the two labels above, and the same pair is reused for the airlock
     * shell text on the overview tab.
     */
    @Override
    protected int managementStatusColor() { return this.menu.isSealIntact() ? 0xFF55C76A : 0xFFD95555; }

    /**
     * Tabs are drawn first on every page, then exactly one content layer; the repairs layout is
     * inline here and its button rectangle 95,246,150,22 must stay equal to the hit test in
     * mouseClicked.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawTab(graphics, "OVERVIEW", TAB_OVERVIEW_X, TAB_WIDTH, page == PAGE_OVERVIEW);
        drawTab(graphics, "SYSTEMS", TAB_SYSTEMS_X, TAB_WIDTH, page == PAGE_SYSTEMS);
        drawTab(graphics, "ROOMS", TAB_ROOMS_X, TAB_WIDTH, page == PAGE_ROOMS);
        drawTab(graphics, "REPAIRS", TAB_REPAIR_X, TAB_WIDTH, page == PAGE_REPAIRS);

        if (page == PAGE_OVERVIEW) {
            renderOverviewBackground(graphics);
        } else if (page == PAGE_SYSTEMS) {
            renderSystemsBackground(graphics);
        } else if (page == PAGE_ROOMS) {
            renderRoomsBackground(graphics);
        } else {
            drawPanel(graphics, 10, 51, 320, 189);
            // This 48-by-48 raised panel frames the repair patch icon that renderRepairLabels
            // draws at 40,112, 16 pixels in from each edge.
            drawRaisedPanel(graphics, 24, 96, 48, 48);
            drawRaisedPanel(graphics, 82, 96, 234, 48);
            drawButton(graphics, 95, 246, 150, 22, 0xFF30434C);
        }
    }

    /**
     * Four 155-wide panels form a two-by-two grid with gauges inset 14 pixels. Pressure, climate
     * and airlock gauges use a fixed maximum of 100, matching the percent labels in
     * renderOverviewLabels, while the others pass stored and capacity pairs.
     */
    private void renderOverviewBackground(GuiGraphics graphics) {
        drawPanel(graphics, 10, 51, 155, 94);
        drawPanel(graphics, 175, 51, 155, 94);
        drawPanel(graphics, 10, 153, 155, 94);
        drawPanel(graphics, 175, 153, 155, 94);

        drawGauge(graphics, 24, 84, 127, 8, this.menu.getPressurePercent(), 100, 0xFFD7E7ED);
        drawGauge(graphics, 24, 119, 127, 8, this.menu.getClimatePercent(), 100, 0xFFA06BE8);
        drawGauge(graphics, 189, 84, 127, 8, this.menu.getOxygenStored(), this.menu.getOxygenCapacity(), 0xFF55D9E8);
        drawGauge(graphics, 189, 119, 127, 8, this.menu.getWaterStored(), this.menu.getWaterCapacity(), 0xFF3DADEB);
        drawGauge(graphics, 24, 186, 127, 8, this.menu.getEnergyStored(), this.menu.getEnergyCapacity(), 0xFFE3AD31);
        drawGauge(graphics, 189, 186, 127, 8, this.menu.getAirlockPressurePercent(), 100, 0xFFD7E7ED);
    }

    /**
     * Each status indicator sits 22 pixels in from the right edge of its panel (165-22 = 143,
     * 330-22 = 308). The last four gauges wrap their maxima in Math.max(1, ...) so a zero total
     * still yields a maximum of 1; the oxygen and energy gauges pass capacity unchanged.
     */
    private void renderSystemsBackground(GuiGraphics graphics) {
        drawRaisedPanel(graphics, 10, 51, 320, 30);
        drawPanel(graphics, 10, 87, 155, 50);
        drawPanel(graphics, 175, 87, 155, 50);
        drawPanel(graphics, 10, 143, 155, 50);
        drawPanel(graphics, 175, 143, 155, 50);
        drawPanel(graphics, 10, 199, 155, 50);
        drawPanel(graphics, 175, 199, 155, 50);

        drawStatusIndicator(graphics, 143, 93, environmentStatusColor());
        drawStatusIndicator(graphics, 308, 93, lifeSupportStatusColor());
        drawStatusIndicator(graphics, 143, 149, powerStatusColor());
        drawStatusIndicator(graphics, 308, 149, logisticsStatusColor());
        drawStatusIndicator(graphics, 143, 205, machineStatusColor());
        drawStatusIndicator(graphics, 308, 205, automationStatusColor());

        drawGauge(graphics, 22, 123, 131, 6, this.menu.getPressurePercent(), 100, 0xFFD7E7ED);
        drawGauge(graphics, 187, 123, 131, 6, this.menu.getOxygenStored(), this.menu.getOxygenCapacity(), 0xFF55D9E8);
        drawGauge(graphics, 22, 179, 131, 6, this.menu.getEnergyStored(), this.menu.getEnergyCapacity(), 0xFFE3AD31);
        drawGauge(graphics, 187, 179, 131, 6, this.menu.getLogisticsUsedSlots(), Math.max(1, this.menu.getLogisticsCapacitySlots()), 0xFF45C6E8);
        drawGauge(graphics, 22, 237, 131, 5, this.menu.getDashboardMachineActive(), Math.max(1, this.menu.getDashboardMachineTotal()), 0xFF55C76A);
        drawGauge(graphics, 187, 237, 131, 5, this.menu.getDashboardInterfaceActive(), Math.max(1, this.menu.getDashboardInterfaceTotal()), 0xFF45C6E8);
    }

    private void renderRoomsBackground(GuiGraphics graphics) {
        drawRaisedPanel(graphics, 10, 51, 320, 36);
        drawPanel(graphics, 10, 93, 320, 147);
        int count = this.menu.getRoomCount();
        // Worked pages: count 0 gives (0-1)/5 = 0 because Java integer division truncates toward
        // zero, so one empty page; count 5 gives 0; count 6 gives 1, two pages.
        int maxPage = Math.max(0, (count - 1) / ROOM_ROWS_PER_PAGE);
        // Clamping here covers the room list shrinking while the screen is open: roomPage 1 with
        // count dropping to 5 becomes 0.
        if (roomPage > maxPage) {
            roomPage = maxPage;
        }
        // Example: roomPage 1, row 2 is index 7 drawn at y 98+54 = 152; the loop stops at the
        // first index at or past count, so a last page holding two rooms draws two rows.
        for (int row = 0; row < ROOM_ROWS_PER_PAGE; row++) {
            int roomIndex = roomPage * ROOM_ROWS_PER_PAGE + row;
            if (roomIndex >= count) {
                break;
            }
            int y = ROOM_ROW_Y + row * ROOM_ROW_HEIGHT;
            drawRaisedPanel(graphics, ROOM_ROW_X, y, ROOM_ROW_WIDTH, 22);
            // A room with children gets a fixed neutral color and never a confirm state; otherwise
            // the color changes when the menu's pending removal index equals this row, matching
            // the CONFIRM label drawn later.
            int buttonColor;
            if (this.menu.roomHasChildren(roomIndex)) {
                buttonColor = 0xFF30434C;
            } else {
                buttonColor = this.menu.getPendingRemovalIndex() == roomIndex ? 0xFF664B22 : 0xFF642E2E;
            }
            drawButton(graphics, REMOVE_X, y + 2, REMOVE_WIDTH, 18, buttonColor);
        }
        // The previous and next buttons are always drawn, even with a single page; mouseClicked
        // ignores them at the ends of the range.
        drawButton(graphics, 18, 248, 34, 18);
        drawButton(graphics, 288, 248, 34, 18);
    }

    /**
     * Branches on the same page values as renderBg so the text always lands on the panels drawn
     * for the open tab.
     */
    @Override
    protected void renderManagementLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page == PAGE_OVERVIEW) {
            renderOverviewLabels(graphics);
        } else if (page == PAGE_SYSTEMS) {
            renderSystemsLabels(graphics);
        } else if (page == PAGE_ROOMS) {
            renderRoomsLabels(graphics);
        } else {
            renderRepairLabels(graphics);
        }
    }

    /**
     * Coordinates mirror renderOverviewBackground: headings sit 8 pixels below each panel top and
     * value rows sit 12 pixels above their gauges, e.g. Pressure text at y 72 over its gauge at
     * 84.
     */
    private void renderOverviewLabels(GuiGraphics graphics) {
        graphics.drawString(this.font, "ENVIRONMENT", 20, 59, 0xFFE6EEF2, false);
        resourcePair(graphics, "Pressure", this.menu.getPressurePercent() + "%", 20, 72);
        resourcePair(graphics, "Climate", this.menu.getClimatePercent() + "%", 20, 107);
        String envTier = "Environment Tier " + this.menu.getEnvironmentTier();
        graphics.drawString(this.font, envTier, 20, 132, 0xFF9FB1BA, false);

        graphics.drawString(this.font, "LIFE SUPPORT", 185, 59, 0xFFE6EEF2, false);
        resourcePair(graphics, "Oxygen", compactNumber(this.menu.getOxygenStored()) + "/" + compactNumber(this.menu.getOxygenCapacity()), 185, 72);
        resourcePair(graphics, "Water", compactNumber(this.menu.getWaterStored()) + "/" + compactNumber(this.menu.getWaterCapacity()) + " mB", 185, 107);
        // The fitted strings get a 133-pixel width argument, slightly wider than the 131-pixel
        // span resourcePair uses to right-align values.
        drawFittedString(graphics, "Tier " + this.menu.getLifeSupportTier() + "  Carbon " + compactNumber(this.menu.getCarbonStored()), 185, 132, 133, 0xFF9FB1BA);

        graphics.drawString(this.font, "POWER & LOGISTICS", 20, 161, 0xFFE6EEF2, false);
        resourcePair(graphics, "Power", compactNumber(this.menu.getEnergyStored()) + "/" + compactNumber(this.menu.getEnergyCapacity()) + " FE", 20, 174);
        graphics.drawString(this.font, "Grid +" + this.menu.getGridInputPerSecond() + " / -" + this.menu.getGridOutputPerSecond() + " FE/s", 20, 201, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Storage " + this.menu.getLogisticsUsedSlots() + "/" + this.menu.getLogisticsCapacitySlots() + " slots", 20, 214, 0xFF9FB1BA, false);
        drawFittedString(graphics, "Power modules " + this.menu.getInstalledPowerModuleCount() + "  Logistics " + this.menu.getInstalledLogisticsModuleCount(), 20, 227, 133, 0xFF9FB1BA);

        graphics.drawString(this.font, "STARTER AIRLOCK", 185, 161, 0xFFE6EEF2, false);
        resourcePair(graphics, "Chamber", this.menu.getAirlockPressurePercent() + "%", 185, 174);
        // One color drives both the airlock state text and the shell line, so a broken shell draws
        // the state text in the LEAK DETECTED color as well.
        int airlockColor = this.menu.isAirlockShellIntact() ? 0xFF55C76A : 0xFFD95555;
        drawFittedString(graphics, this.menu.getAirlockStateText(), 185, 201, 133, airlockColor);
        graphics.drawString(this.font, this.menu.isAirlockShellIntact() ? "Shell sealed" : "AIRLOCK SHELL FAULT", 185, 214, airlockColor, false);

        String footer = "Rooms " + this.menu.getInstalledExpansionCount() + "   Volume " + this.menu.getHabitatVolume() + " blocks";
        // Centers the footer across the full 340-pixel width: a 100-pixel string starts at
        // (340-100)/2 = 120.
        graphics.drawString(this.font, footer, (GUI_WIDTH - this.font.width(footer)) / 2, 257, 0xFF9FB1BA, false);
    }

    private void renderSystemsLabels(GuiGraphics graphics) {
        int alerts = dashboardAlertCount();
        // Zero alerts use the SEAL INTACT color, one or two use 0xFFE3A63A and three or more the
        // LEAK DETECTED color; the wording is singular only when alerts is exactly 1.
        int headlineColor = alerts == 0 ? 0xFF55C76A : alerts >= 3 ? 0xFFD95555 : 0xFFE3A63A;
        String headline = alerts == 0 ? "ALL SYSTEMS NOMINAL" : alerts + (alerts == 1 ? " SYSTEM NEEDS ATTENTION" : " SYSTEMS NEED ATTENTION");
        graphics.drawString(this.font, "HABITAT STATUS", 20, 59, 0xFFE6EEF2, false);
        // The headline is fitted to 154 pixels before being measured, so right-aligning the fitted
        // text keeps its end at x 320 whatever was shortened.
        String shownHeadline = fitText(headline, 154);
        graphics.drawString(this.font, shownHeadline, 320 - this.font.width(shownHeadline), 59, headlineColor, false);
        // With the chunkloading upgrade present this line replaces dashboardHeadlineDetail
        // entirely, so its priority hint is not shown then.
        String statusDetail = this.menu.hasChunkloadingUpgrade()
                ? "CHUNKLOADING ACTIVE \u2022 " + this.menu.getChunkloadedChunkCount() + " CHUNKS"
                : dashboardHeadlineDetail();
        drawFittedString(graphics, statusDetail, 20, 71, 300, this.menu.hasChunkloadingUpgrade() ? 0xFF55C76A : 0xFF9FB1BA);

        graphics.drawString(this.font, "ENVIRONMENT", 20, 95, 0xFFE6EEF2, false);
        drawFittedString(graphics, "Pressure " + this.menu.getPressurePercent() + "%  Climate " + this.menu.getClimatePercent() + "%", 20, 108, 119, 0xFF9FB1BA);

        graphics.drawString(this.font, "LIFE SUPPORT", 185, 95, 0xFFE6EEF2, false);
        // These go through percent(), so a zero capacity shows 0% instead of dividing by zero.
        int oxygenPct = percent(this.menu.getOxygenStored(), this.menu.getOxygenCapacity());
        int waterPct = percent(this.menu.getWaterStored(), this.menu.getWaterCapacity());
        drawFittedString(graphics, "O2 " + oxygenPct + "%  Water " + waterPct + "%  C " + compactNumber(this.menu.getCarbonStored()), 185, 108, 119, 0xFF9FB1BA);

        graphics.drawString(this.font, "POWER GRID", 20, 151, 0xFFE6EEF2, false);
        // The "+" is prepended only for zero or positive values because a negative int already
        // prints its minus sign: 40 in and 55 out gives "-15 FE/s".
        int net = this.menu.getGridInputPerSecond() - this.menu.getGridOutputPerSecond();
        int powerPct = percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity());
        String netText = (net >= 0 ? "+" : "") + net + " FE/s";
        drawFittedString(graphics, powerPct + "% stored  Net " + netText, 20, 164, 119, 0xFF9FB1BA);

        graphics.drawString(this.font, "LOGISTICS", 185, 151, 0xFFE6EEF2, false);
        int loaded = this.menu.getDashboardLoadedLogisticsCores();
        int expected = this.menu.getDashboardExpectedLogisticsCores();
        drawFittedString(graphics, "Slots " + this.menu.getLogisticsUsedSlots() + "/" + this.menu.getLogisticsCapacitySlots() + "  Cores " + loaded + "/" + expected, 185, 164, 119, 0xFF9FB1BA);

        graphics.drawString(this.font, "WORKSHOP", 20, 207, 0xFFE6EEF2, false);
        drawFittedString(graphics, "Machines " + this.menu.getDashboardMachineTotal() + "  Active " + this.menu.getDashboardMachineActive(), 20, 220, 119, 0xFF9FB1BA);

        graphics.drawString(this.font, "AUTOMATION", 185, 207, 0xFFE6EEF2, false);
        drawFittedString(graphics, "Interfaces " + this.menu.getDashboardInterfaceTotal() + "  Busy " + this.menu.getDashboardInterfaceActive() + "  Jobs " + this.menu.getDashboardActiveAutocraftJobs(), 185, 220, 119, 0xFF9FB1BA);
    }

    /**
     * Checks run in priority order, leak then pressure under 90 then climate under 70, so only the
     * first failing condition is named; environmentDetailText follows the same order so both
     * halves of the tooltip agree.
     */
    private String environmentStatusText() {
        if (!this.menu.isSealIntact()) {
            return "LEAK DETECTED";
        }
        if (this.menu.getPressurePercent() < 90) {
            return "LOW PRESSURE";
        }
        if (this.menu.getClimatePercent() < 70) {
            return "CLIMATE RECOVERY";
        }
        return "NOMINAL";
    }

    /**
     * The color uses a harder pressure cutoff than the text: under 70 it takes 0xFFD95555, while
     * 70 to 89, or climate under 70, gives 0xFFE3A63A. Pressure 80 with climate 95 reads LOW
     * PRESSURE in 0xFFE3A63A; pressure 65 reads LOW PRESSURE in 0xFFD95555.
     */
    private int environmentStatusColor() {
        if (!this.menu.isSealIntact() || this.menu.getPressurePercent() < 70) {
            return 0xFFD95555;
        }
        return this.menu.getPressurePercent() >= 90 && this.menu.getClimatePercent() >= 70 ? 0xFF55C76A : 0xFFE3A63A;
    }

    private String environmentDetailText() {
        if (!this.menu.isSealIntact()) {
            return "Habitat shell is leaking; repair recorded damage first.";
        }
        if (this.menu.getPressurePercent() < 90) {
            return "Habitat pressure is below the recommended operating reserve.";
        }
        if (this.menu.getClimatePercent() < 70) {
            return "Environmental controller is still recovering climate.";
        }
        return "Pressure and climate are within the recommended range.";
    }

    /**
     * Both reserves are reduced to whole percents first, and oxygen is tested before water, so
     * when both are critical oxygen is named. Oxygen 20% with water 50% is neither at or below 10
     * nor both above 25, giving RESERVES LOW; exactly 25% also counts as low, as in
     * dashboardAlertCount.
     */
    private String lifeSupportStatusText() {
        int oxygenPct = percent(this.menu.getOxygenStored(), this.menu.getOxygenCapacity());
        int waterPct = percent(this.menu.getWaterStored(), this.menu.getWaterCapacity());
        if (oxygenPct <= 10) {
            return "OXYGEN CRITICAL";
        }
        if (waterPct <= 10) {
            return "WATER CRITICAL";
        }
        return oxygenPct > 25 && waterPct > 25 ? "NOMINAL" : "RESERVES LOW";
    }

    /**
     * Either reserve at or below 10 gives 0xFFD95555, both above 25 give 0xFF55C76A, anything
     * between gives 0xFFE3A63A.
     */
    private int lifeSupportStatusColor() {
        int oxygenPct = percent(this.menu.getOxygenStored(), this.menu.getOxygenCapacity());
        int waterPct = percent(this.menu.getWaterStored(), this.menu.getWaterCapacity());
        if (oxygenPct <= 10 || waterPct <= 10) {
            return 0xFFD95555;
        }
        return oxygenPct > 25 && waterPct > 25 ? 0xFF55C76A : 0xFFE3A63A;
    }

    private String lifeSupportDetailText() {
        int oxygenPct = percent(this.menu.getOxygenStored(), this.menu.getOxygenCapacity());
        int waterPct = percent(this.menu.getWaterStored(), this.menu.getWaterCapacity());
        if (oxygenPct <= 10) {
            return "Oxygen reserve is at or below 10%.";
        }
        if (waterPct <= 10) {
            return "Water reserve is at or below 10%.";
        }
        if (oxygenPct > 25 && waterPct > 25) {
            return "Oxygen, water and carbon reserves are healthy.";
        }
        return "A life-support reserve is below 25%.";
    }

    /**
     * Stored percent is checked before flow, and a negative net only escalates at 25% or less: 20%
     * stored with net -5 reads POWER DEFICIT, 60% with net -5 reads DRAWING RESERVE, 20% with net
     * 0 reads NOMINAL.
     */
    private String powerStatusText() {
        int net = this.menu.getGridInputPerSecond() - this.menu.getGridOutputPerSecond();
        int powerPct = percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity());
        if (powerPct <= 10) {
            return "RESERVE CRITICAL";
        }
        if (net < 0 && powerPct <= 25) {
            return "POWER DEFICIT";
        }
        return net < 0 ? "DRAWING RESERVE" : "NOMINAL";
    }

    /**
     * The color does not separate a deficit from drawing reserve: any negative net above 10%
     * stored gets 0xFFE3A63A.
     */
    private int powerStatusColor() {
        int net = this.menu.getGridInputPerSecond() - this.menu.getGridOutputPerSecond();
        int powerPct = percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity());
        if (powerPct <= 10) {
            return 0xFFD95555;
        }
        return net < 0 ? 0xFFE3A63A : 0xFF55C76A;
    }

    /**
     * The negative-net message serves both the POWER DEFICIT and DRAWING RESERVE states of
     * powerStatusText.
     */
    private String powerDetailText() {
        int net = this.menu.getGridInputPerSecond() - this.menu.getGridOutputPerSecond();
        int powerPct = percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity());
        if (powerPct <= 10) {
            return "Stored FE is at or below 10% capacity.";
        }
        if (net < 0) {
            return "The habitat is consuming more FE/s than it is receiving.";
        }
        return "Grid input is keeping pace with current habitat demand.";
    }

    /**
     * A capacity of zero never counts as full, and full storage outranks an unloaded core.
     * Example: 54 of 54 slots with 1 of 2 cores loaded reads STORAGE FULL; no expected cores and
     * free slots reads NOT INSTALLED.
     */
    private String logisticsStatusText() {
        int loaded = this.menu.getDashboardLoadedLogisticsCores();
        int expected = this.menu.getDashboardExpectedLogisticsCores();
        boolean coreGap = expected > 0 && loaded < expected;
        boolean storageFull = this.menu.getLogisticsCapacitySlots() > 0
                && this.menu.getLogisticsUsedSlots() >= this.menu.getLogisticsCapacitySlots();
        if (storageFull) {
            return "STORAGE FULL";
        }
        if (coreGap) {
            return "CORE UNLOADED";
        }
        return expected == 0 ? "NOT INSTALLED" : "NOMINAL";
    }

    /**
     * Same order as logisticsStatusText; NOT INSTALLED uses 0xFF9FB1BA, the color of the secondary
     * label text elsewhere on this screen.
     */
    private int logisticsStatusColor() {
        int loaded = this.menu.getDashboardLoadedLogisticsCores();
        int expected = this.menu.getDashboardExpectedLogisticsCores();
        if (this.menu.getLogisticsCapacitySlots() > 0
                && this.menu.getLogisticsUsedSlots() >= this.menu.getLogisticsCapacitySlots()) {
            return 0xFFD95555;
        }
        if (expected > 0 && loaded < expected) {
            return 0xFFE3A63A;
        }
        return expected == 0 ? 0xFF9FB1BA : 0xFF55C76A;
    }

    /**
     * Follows logisticsStatusText case for case so the status and detail halves of the tooltip
     * describe the same condition.
     */
    private String logisticsDetailText() {
        int loaded = this.menu.getDashboardLoadedLogisticsCores();
        int expected = this.menu.getDashboardExpectedLogisticsCores();
        if (this.menu.getLogisticsCapacitySlots() > 0
                && this.menu.getLogisticsUsedSlots() >= this.menu.getLogisticsCapacitySlots()) {
            return "All Logistics storage slots are currently occupied.";
        }
        if (expected > 0 && loaded < expected) {
            return "A registered Logistics Core is not currently loaded.";
        }
        if (expected == 0) {
            return "No Logistics Core is registered to this habitat.";
        }
        return "Logistics storage and registered cores are available.";
    }

    /**
     * Counts subsystems, not conditions: each of the six groups adds at most one, so the result is
     * 0 to 6 and a leak plus low pressure still counts once. Example with everything else nominal:
     * pressure 85, oxygen 20% and machine flags 2 give 3 alerts, drawn in the 0xFFD95555 headline
     * color.
     */
    private int dashboardAlertCount() {
        int alerts = 0;
        if (!this.menu.isSealIntact() || this.menu.getPressurePercent() < 90 || this.menu.getClimatePercent() < 70) {
            alerts++;
        }
        if (percent(this.menu.getOxygenStored(), this.menu.getOxygenCapacity()) <= 25
                || percent(this.menu.getWaterStored(), this.menu.getWaterCapacity()) <= 25) {
            alerts++;
        }
        // Only the RESERVE CRITICAL and POWER DEFICIT cases count; a negative net above 25% stored
        // makes the indicator 0xFFE3A63A but adds no alert.
        int net = this.menu.getGridInputPerSecond() - this.menu.getGridOutputPerSecond();
        if (percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity()) <= 10
                || (net < 0 && percent(this.menu.getEnergyStored(), this.menu.getEnergyCapacity()) <= 25)) {
            alerts++;
        }
        // Counts when a registered core is unloaded or storage is full, the two conditions that
        // give logisticsStatusText a non-normal label.
        if ((this.menu.getDashboardExpectedLogisticsCores() > 0
                    && this.menu.getDashboardLoadedLogisticsCores() < this.menu.getDashboardExpectedLogisticsCores())
                || (this.menu.getLogisticsCapacitySlots() > 0
                    && this.menu.getLogisticsUsedSlots() >= this.menu.getLogisticsCapacitySlots())) {
            alerts++;
        }
        if (this.menu.getDashboardMachineFlags() != 0) {
            alerts++;
        }
        // Any interface flag or any blocked job counts; active jobs alone do not.
        if (this.menu.getDashboardInterfaceFlags() != 0 || this.menu.getDashboardBlockedAutocraftJobs() > 0) {
            alerts++;
        }
        return alerts;
    }

    /**
     * Picks one hint by priority, seal first, then blocked autocraft jobs, then any machine or
     * interface flag, and only otherwise consults dashboardAlertCount, which is recomputed here.
     */
    private String dashboardHeadlineDetail() {
        if (!this.menu.isSealIntact()) {
            return "Habitat shell integrity is the highest-priority fault.";
        }
        if (this.menu.getDashboardBlockedAutocraftJobs() > 0) {
            return "Autocrafting has a blocked job; see Automation below.";
        }
        if (this.menu.getDashboardMachineFlags() != 0 || this.menu.getDashboardInterfaceFlags() != 0) {
            return "Workshop automation needs attention.";
        }
        return dashboardAlertCount() > 0
                ? "A subsystem is outside its recommended reserve."
                : "Pressure, life support, power, storage, and automation are healthy.";
    }

    /**
     * An empty machine total is reported before any flag. Bits are tested in the order 8, 2, 4,
     * 16, 1, so the earliest set bit wins: flags 6 (bits 2 and 4) reads NEEDS POWER.
     */
    private String machineStatusText() {
        int flags = this.menu.getDashboardMachineFlags();
        if (this.menu.getDashboardMachineTotal() == 0) {
            return "NO MACHINES";
        }
        if ((flags & 8) != 0) {
            return "OUTPUT FULL";
        }
        if ((flags & 2) != 0) {
            return "NEEDS POWER";
        }
        if ((flags & 4) != 0) {
            return "NEEDS WATER";
        }
        if ((flags & 16) != 0) {
            return "NEEDS UPGRADE";
        }
        if ((flags & 1) != 0) {
            return "WAITING INPUT";
        }
        return this.menu.getDashboardMachineActive() > 0 ? "PROCESSING" : "READY";
    }

    /**
     * Bit 8 gives 0xFFD95555 and any other set bit 0xFFE3A63A; only when no flag is set does the
     * machine total choose between 0xFF9FB1BA and 0xFF55C76A.
     */
    private int machineStatusColor() {
        int flags = this.menu.getDashboardMachineFlags();
        if ((flags & 8) != 0) {
            return 0xFFD95555;
        }
        if (flags != 0) {
            return 0xFFE3A63A;
        }
        return this.menu.getDashboardMachineTotal() == 0 ? 0xFF9FB1BA : 0xFF55C76A;
    }

    /**
     * Uses the same bit order as machineStatusText but has no zero-total check, so with no
     * machines and no flags it returns the last line's ready text.
     */
    private String machineIssueText() {
        int flags = this.menu.getDashboardMachineFlags();
        if ((flags & 8) != 0) {
            return "Clear a machine output.";
        }
        if ((flags & 2) != 0) {
            return "A machine lacks FE or fuel.";
        }
        if ((flags & 4) != 0) {
            return "A recipe is waiting for water.";
        }
        if ((flags & 16) != 0) {
            return "A recipe requires an upgrade.";
        }
        if ((flags & 1) != 0) {
            return "A machine is waiting for input.";
        }
        return this.menu.getDashboardMachineActive() > 0 ? "Processing normally." : "All loaded machines ready.";
    }

    /**
     * Interface bits are tested 8, 4, 2, 1 before any job counts, so a blocked job is named only
     * when no bit is set; active jobs outrank an empty interface total, so 0 interfaces with 2
     * active jobs reads CRAFTING.
     */
    private String automationStatusText() {
        int flags = this.menu.getDashboardInterfaceFlags();
        if ((flags & 8) != 0) {
            return "NETWORK OFFLINE";
        }
        if ((flags & 4) != 0) {
            return "TARGET MISSING";
        }
        if ((flags & 2) != 0) {
            return "CHANNEL FAULT";
        }
        if ((flags & 1) != 0) {
            return "INTERFACE NO FE";
        }
        if (this.menu.getDashboardBlockedAutocraftJobs() > 0) {
            return "JOB BLOCKED";
        }
        if (this.menu.getDashboardActiveAutocraftJobs() > 0) {
            return "CRAFTING";
        }
        return this.menu.getDashboardInterfaceTotal() == 0 ? "NO INTERFACES" : "READY";
    }

    private int automationStatusColor() {
        int flags = this.menu.getDashboardInterfaceFlags();
        // Mask 12 covers bits 8 and 4 together, the two cases named NETWORK OFFLINE and TARGET
        // MISSING; bits 2 and 1 or a blocked job fall to 0xFFE3A63A.
        if ((flags & 12) != 0) {
            return 0xFFD95555;
        }
        if (flags != 0 || this.menu.getDashboardBlockedAutocraftJobs() > 0) {
            return 0xFFE3A63A;
        }
        // The neutral color needs both zero interfaces and no active jobs, matching the text,
        // where CRAFTING outranks NO INTERFACES.
        return this.menu.getDashboardInterfaceTotal() == 0 && this.menu.getDashboardActiveAutocraftJobs() == 0
                ? 0xFF9FB1BA
                : 0xFF55C76A;
    }

    /**
     * Only the blocked-job case reads further menu state, turning the dashboard autocraft
     * diagnostic code into a sentence.
     */
    private String automationIssueText() {
        int flags = this.menu.getDashboardInterfaceFlags();
        if ((flags & 8) != 0) {
            return "Interface cannot see Logistics.";
        }
        if ((flags & 4) != 0) {
            return "Processing target is missing.";
        }
        if ((flags & 2) != 0) {
            return "Input channel needs one Output.";
        }
        if ((flags & 1) != 0) {
            return "A processing interface needs FE.";
        }
        if (this.menu.getDashboardBlockedAutocraftJobs() > 0) {
            return autocraftDiagnosticText(this.menu.getDashboardAutocraftDiagnostic());
        }
        if (this.menu.getDashboardActiveAutocraftJobs() > 0) {
            return "Autocrafting is in progress.";
        }
        return this.menu.getDashboardInterfaceTotal() == 0 ? "No processing interfaces loaded." : "Automation network ready.";
    }

    /**
     * Codes 5 and 15 share one message; every code not listed, including 0 and 1, gets the generic
     * default.
     */
    private static String autocraftDiagnosticText(int code) {
        return switch (code) {
            case 2 -> "Waiting for machine output.";
            case 3 -> "Waiting for inputs or idle machine.";
            case 4 -> "Missing ingredients.";
            case 5, 15 -> "Storage is full or protected.";
            case 6 -> "Required stock is protected.";
            case 7 -> "Processing interface needs FE.";
            case 8 -> "Output interface is not paired.";
            case 9 -> "Required machine is unavailable.";
            case 10 -> "Habitat logistics disconnected.";
            case 11 -> "Recipe/pattern changed or invalid.";
            case 12 -> "Saved job state needs attention.";
            case 16 -> "Assigned machine chunk unloaded.";
            case 17 -> "Assigned machine was replaced.";
            default -> "Waiting for a crafting requirement.";
        };
    }

    /**
     * Rounds to the nearest whole percent and clamps to 0..100, returning 0 when max is zero or
     * negative. 37 of 150 gives 3700/150 = 24.67, rounded to 25, which counts as low in the
     * life-support checks; 200 of 150 clamps from 133 to 100. Multiplying by 100.0 works in
     * double, so the product cannot overflow int.
     */
    private static int percent(int value, int max) {
        return max <= 0 ? 0 : Math.max(0, Math.min(100, (int) Math.round(value * 100.0 / max)));
    }

    /**
     * Uses the same row layout and index math as renderRoomsBackground but reads roomPage without
     * clamping it; maxPage is recomputed here only for the page counter.
     */
    private void renderRoomsLabels(GuiGraphics graphics) {
        graphics.drawString(this.font, "ROOM NETWORK", 20, 59, 0xFFE6EEF2, false);
        graphics.drawString(this.font, this.menu.getRoomCount() + " registered rooms   |   " + this.menu.getHabitatVolume() + " block volume", 20, 73, 0xFF9FB1BA, false);
        int count = this.menu.getRoomCount();
        int maxPage = Math.max(0, (count - 1) / ROOM_ROWS_PER_PAGE);
        for (int row = 0; row < ROOM_ROWS_PER_PAGE; row++) {
            int roomIndex = roomPage * ROOM_ROWS_PER_PAGE + row;
            if (roomIndex >= count) {
                break;
            }
            int y = ROOM_ROW_Y + row * ROOM_ROW_HEIGHT;
            // Depth is floored at 1, so 0 or a negative value also reads Root; depth 3 reads
            // "Depth 3".
            int depth = Math.max(1, this.menu.getRoomDepth(roomIndex));
            String depthText = depth > 1 ? "Depth " + depth : "Root";
            String title = this.menu.getRoomTypeText(roomIndex);
            String attachment = this.menu.getRoomAttachmentText(roomIndex) + "  \u2022  " + depthText;
            graphics.drawString(this.font, title, 26, y + 4, 0xFFE6EEF2, false);
            graphics.drawString(this.font, attachment, 26, y + 13, 0xFF9FB1BA, false);
            String action;
            int actionColor;
            // Label priority matches the background colors: a room with children reads HAS CHILD
            // even when it is the pending index, then CONFIRM for the pending index, else REMOVE.
            if (this.menu.roomHasChildren(roomIndex)) {
                action = "HAS CHILD";
                actionColor = 0xFF657078;
            } else if (this.menu.getPendingRemovalIndex() == roomIndex) {
                action = "CONFIRM";
                actionColor = 0xFFE3A63A;
            } else {
                action = "REMOVE";
                actionColor = 0xFFFFC7C7;
            }
            centered(graphics, action, REMOVE_X + REMOVE_WIDTH / 2, y + 7, actionColor);
        }
        // Shown one-based, so roomPage 0 with 6 rooms reads "Page 1/2"; the arrows are centered on
        // their 34-by-18 buttons at offsets 17 and 5.
        String pageText = "Page " + (roomPage + 1) + "/" + (maxPage + 1);
        centered(graphics, "<", 18 + 17, 248 + 5, 0xFFE6EEF2);
        centered(graphics, pageText, GUI_WIDTH / 2, 253, 0xFF9FB1BA);
        centered(graphics, ">", 288 + 17, 248 + 5, 0xFFE6EEF2);
    }

    /**
     * The pending blast repair count is shown directly as the number of patches required, and
     * whether it is above zero picks both the message and the 0xFFE3A63A versus 0xFF55C76A color.
     * A new ItemStack of the patch item is built on each call only to draw the icon.
     */
    private void renderRepairLabels(GuiGraphics graphics) {
        int damaged = this.menu.getPendingBlastRepairCount();
        graphics.drawString(this.font, "HABITAT SHELL REPAIRS", 20, 61, 0xFFE6EEF2, false);
        drawFittedString(graphics, damaged > 0 ? "Recorded prefab damage is ready for patch repair." : "No recorded prefab damage. Habitat shell is intact.", 20, 76, 300, damaged > 0 ? 0xFFE3A63A : 0xFF55C76A);
        ItemStack patch = new ItemStack(PlanetaryTerraforming.HABITAT_REPAIR_PATCH.get());
        graphics.renderItem(patch, 40, 112);
        graphics.drawString(this.font, "Habitat Repair Patch", 94, 105, 0xFFE6EEF2, false);
        graphics.drawString(this.font, "Required: x" + damaged, 94, 119, damaged > 0 ? 0xFFE3A63A : 0xFF55C76A, false);
        graphics.drawString(this.font, "1 patch repairs 1 damaged prefab cell.", 94, 133, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Uses inventory first, then Logistics storage.", 20, 164, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Restores each cell to its recorded prefab block.", 20, 179, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Occupied or unloaded locations are skipped safely.", 20, 194, 0xFF9FB1BA, false);
        centered(graphics, "REPAIR HABITAT", GUI_WIDTH / 2, 253, 0xFFE6EEF2);
    }

    /**
     * Puts the label at x and right-aligns the value to end at x+131: at x 20 a 30-pixel value
     * starts at 121.
     */
    private void resourcePair(GuiGraphics graphics, String label, String value, int x, int y) {
        graphics.drawString(this.font, label, x, y, 0xFF9FB1BA, false);
        int right = x + 131;
        graphics.drawString(this.font, value, right - this.font.width(value), y, 0xFFE6EEF2, false);
    }

    /**
     * The tooltip is drawn after super.render so it lies over the rest of the screen, and only on
     * the Systems tab. Mouse positions are made relative to the GUI corner via leftPos and topPos,
     * and the six rectangles are the panels from renderSystemsBackground, each joining a status
     * text with its matching detail text.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (page != PAGE_SYSTEMS) {
            return;
        }

        int x = mouseX - this.leftPos;
        int y = mouseY - this.topPos;
        String tip = null;
        if (inside(x, y, 10, 87, 155, 50)) {
            tip = environmentStatusText() + ": " + environmentDetailText();
        } else if (inside(x, y, 175, 87, 155, 50)) {
            tip = lifeSupportStatusText() + ": " + lifeSupportDetailText();
        } else if (inside(x, y, 10, 143, 155, 50)) {
            tip = powerStatusText() + ": " + powerDetailText();
        } else if (inside(x, y, 175, 143, 155, 50)) {
            tip = logisticsStatusText() + ": " + logisticsDetailText();
        } else if (inside(x, y, 10, 199, 155, 50)) {
            tip = machineStatusText() + ": " + machineIssueText();
        } else if (inside(x, y, 175, 199, 155, 50)) {
            tip = automationStatusText() + ": " + automationIssueText();
        }

        if (tip != null) {
            graphics.renderTooltip(this.font, Component.literal(tip), mouseX, mouseY);
        }
    }

    /**
     * Only the left button is handled here; each consumed click returns true, and anything else,
     * including clicks that hit nothing below, goes to the parent. Tabs are tested first on every
     * page, so they take precedence over page content.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            double localX = mouseX - this.leftPos;
            double localY = mouseY - this.topPos;
            if (tabHit(localX, localY, TAB_OVERVIEW_X, TAB_WIDTH)) {
                page = PAGE_OVERVIEW;
                return true;
            }
            if (tabHit(localX, localY, TAB_SYSTEMS_X, TAB_WIDTH)) {
                page = PAGE_SYSTEMS;
                return true;
            }
            if (tabHit(localX, localY, TAB_ROOMS_X, TAB_WIDTH)) {
                page = PAGE_ROOMS;
                return true;
            }
            if (tabHit(localX, localY, TAB_REPAIR_X, TAB_WIDTH)) {
                page = PAGE_REPAIRS;
                return true;
            }
            // The hit box equals the button drawn in renderBg's repairs branch; the click is
            // consumed even when no game mode is available to send the request.
            if (page == PAGE_REPAIRS && inside((int) localX, (int) localY, 95, 246, 150, 22)) {
                // Button id 2000 requests the habitat repair
                if (this.minecraft != null && this.minecraft.gameMode != null) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2000);
                }
                return true;
            }
            if (page == PAGE_ROOMS) {
                int count = this.menu.getRoomCount();
                int maxPage = Math.max(0, (count - 1) / ROOM_ROWS_PER_PAGE);
                // At the first or last page the arrow test fails and the click moves on to the
                // remove-column test, which cannot match since the arrows lie below y 233.
                if (inside((int) localX, (int) localY, 18, 248, 34, 18) && roomPage > 0) {
                    roomPage--;
                    return true;
                }
                if (inside((int) localX, (int) localY, 288, 248, 34, 18) && roomPage < maxPage) {
                    roomPage++;
                    return true;
                }
                if (localX >= REMOVE_X && localX < REMOVE_X + REMOVE_WIDTH
                        && localY >= ROOM_ROW_Y && localY < ROOM_ROW_Y + ROOM_ROWS_PER_PAGE * ROOM_ROW_HEIGHT) {
                    // Example: localY 150 gives (150-98)/27 = 1.92, truncated to row 1; on
                    // roomPage 2 that is index 11.
                    int row = (int) ((localY - ROOM_ROW_Y) / ROOM_ROW_HEIGHT);
                    int roomIndex = roomPage * ROOM_ROWS_PER_PAGE + row;
                    // Indices at or past count, or at 24 and above, are not consumed and reach the
                    // parent. A room with children swallows the click without sending anything;
                    // otherwise the same id is sent whether the row shows REMOVE or CONFIRM, so
                    // the confirm step depends on the menu's pending index changing.
                    if (roomIndex < count && roomIndex < 24) {
                        // Button ids from 1000 upward target a room's remove action by index
                        if (!this.menu.roomHasChildren(roomIndex) && this.minecraft != null && this.minecraft.gameMode != null) {
                            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1000 + roomIndex);
                        }
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
