/*
 * Client screen for the habitat environment controller menu: `renderBg` draws an upgrade panel,
 * four gauges and a status light per gauge, `renderHabitatLabels` writes the matching text, and
 * `render` adds a hover tooltip per gauge row. Every value is read from the menu on each frame, so
 * the screen holds no state of its own beyond layout constants. The gauge constants, label rows,
 * indicator positions and tooltip hit boxes are placed by hand relative to one another, so moving
 * one row means moving all four of its pieces.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.HabitatEnvironmentControllerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class HabitatEnvironmentControllerScreen extends PTHabitatScreen<HabitatEnvironmentControllerMenu> {
    private static final int GUI_WIDTH = 288;
    private static final int GUI_HEIGHT = 310;
    private static final int GAUGE_X = 82;
    private static final int GAUGE_W = 104;
    /**
     * Rows are 18 pixels apart; the label for each row is drawn 1 pixel higher, its status
     * indicator 2 pixels higher and its tooltip box starts 6 pixels higher.
     */
    private static final int[] GAUGE_Y = {107, 125, 143, 161};

    public HabitatEnvironmentControllerScreen(HabitatEnvironmentControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, GUI_WIDTH, GUI_HEIGHT);
        // Reused in `renderHabitatLabels` for the player inventory title, which sits just above
        // the inventory well drawn at y 211.
        this.inventoryLabelX = 57;
        this.inventoryLabelY = 202;
    }

    @Override protected String habitatStatusLabel() {
        return menu.isSealed() ? "SEAL INTACT" : "LEAK DETECTED";
    }

    @Override protected int habitatStatusColor() {
        // Uses the same condition as `habitatStatusLabel`, so the text and its color always agree.
        return menu.isSealed() ? 0xFF55C76A : 0xFFD95555;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawRaisedPanel(graphics, 12, 28, 264, 62);
        drawUpgradeSlot(graphics, 32, 53);

        drawPanel(graphics, 12, 96, 264, 80);
        // Pressure and climate are percentages with a fixed maximum of 100, while oxygen and
        // energy are scaled against the capacities the menu reports.
        drawGauge(graphics, GAUGE_X, GAUGE_Y[0], GAUGE_W, 7,
                menu.getPressure(), 100, 0xFFD7E7ED);
        drawGauge(graphics, GAUGE_X, GAUGE_Y[1], GAUGE_W, 7,
                menu.getClimate(), 100, 0xFFA06BE8);
        drawGauge(graphics, GAUGE_X, GAUGE_Y[2], GAUGE_W, 7,
                menu.getOxygen(), menu.getOxygenCapacity(), 0xFF55D9E8);
        drawGauge(graphics, GAUGE_X, GAUGE_Y[3], GAUGE_W, 7,
                menu.getEnergy(), menu.getEnergyCapacity(), 0xFFE3AD31);
        drawStatusIndicator(graphics, 194, 105, pressureStatusColor());
        drawStatusIndicator(graphics, 194, 123, climateStatusColor());
        drawStatusIndicator(graphics, 194, 141, oxygenStatusColor());
        drawStatusIndicator(graphics, 194, 159, powerStatusColor());

        // The last argument works out to 310 - 32 = 278.
        drawInventoryWell(graphics, 56, 211, 176, 92, 57, 220, GUI_HEIGHT - 32);
    }

    @Override
    protected void renderHabitatLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        centered(graphics, "Upgrade", 41, 37, 0xFF9FB1BA);
        graphics.drawString(font, "Environmental Tier " + menu.getTier(), 66, 37, 0xFFE6EEF2, false);
        graphics.drawString(font, "Water reclaim " + menu.getWaterReclaimPercent() + "%", 66, 51, 0xFF3DADEB, false);
        graphics.drawString(font, "Volume " + menu.getVolume() + " blocks", 66, 65, 0xFF9FB1BA, false);

        percentRow(graphics, "Pressure", menu.getPressure(), 106);
        percentRow(graphics, "Climate", menu.getClimate(), 124);
        resourceRow(graphics, "Oxygen", menu.getOxygen(), menu.getOxygenCapacity(), " O2", 142);
        resourceRow(graphics, "Power", menu.getEnergy(), menu.getEnergyCapacity(), " FE", 160);
        graphics.drawString(font, "Hover a meter for rates and diagnostics.", 18, 186, 0xFF9FB1BA, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA, false);
    }

    /**
     * Unsealed always shows the leak color, and full pressure shows the sealed color. Below full,
     * the intermediate color appears only while the gain is positive. For example, sealed at 60
     * with a gain of 0 shows the leak color.
     */
    private int pressureStatusColor() {
        if (!menu.isSealed()) return 0xFFD95555;
        if (menu.getPressure() >= 100) return 0xFF55C76A;
        return menu.getPressureGain() > 0 ? 0xFFE3A63A : 0xFFD95555;
    }

    private int climateStatusColor() {
        if (!menu.isSealed()) return 0xFFD95555;
        if (menu.getClimate() >= 100) return 0xFF55C76A;
        // Recovery must strictly exceed decay, so equal rates (no progress) are shown like a leak.
        return menu.getClimateRecovery() > menu.getClimateDecay() ? 0xFFE3A63A : 0xFFD95555;
    }

    private int oxygenStatusColor() {
        if (!menu.isSealed()) return 0xFFD95555;
        // A sealed habitat with no oxygen gets the intermediate color rather than the leak color.
        return menu.getOxygen() > 0 ? 0xFF55C76A : 0xFFE3A63A;
    }

    private int powerStatusColor() {
        // A capacity of zero or less returns early, before any division.
        if (menu.getEnergyCapacity() <= 0) return 0xFFD95555;
        // Integer percentage: 2,400 of 10,000 gives 24, which shows the intermediate color, while
        // 2,500 gives 25 and shows the sealed color. Only exactly 0 percent shows the leak color.
        int percent = menu.getEnergy() * 100 / Math.max(1, menu.getEnergyCapacity());
        return percent >= 25 ? 0xFF55C76A : (percent > 0 ? 0xFFE3A63A : 0xFFD95555);
    }

    private void percentRow(GuiGraphics graphics, String label, int value, int y) {
        graphics.drawString(font, label, 24, y, 0xFF9FB1BA, false);
        String valueText = value + "%";
        // Right-aligns the value so that it ends 24 pixels from the right edge: x = 288 - 24 -
        // text width.
        graphics.drawString(font, valueText, GUI_WIDTH - 24 - font.width(valueText), y, 0xFFE6EEF2, false);
    }

    private void resourceRow(GuiGraphics graphics, String label, int value, int capacity, String unit, int y) {
        graphics.drawString(font, label, 24, y, 0xFF9FB1BA, false);
        String valueText = compactNumber(value) + "/" + compactNumber(capacity) + unit;
        graphics.drawString(font, valueText, GUI_WIDTH - 24 - font.width(valueText), y, 0xFFE6EEF2, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Converts to coordinates relative to the GUI, because the `inside` boxes are relative.
        // Each box is 198 wide from x 18, which covers the label, the gauge and the indicator. The
        // else-if chain shows at most one tooltip.
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        if (inside(x, y, 18, 101, 198, 16)) {
            // Gain is divided by 10 for display, so a gain of 5 reads "+0.5%/s".
            graphics.renderTooltip(font, Component.literal(menu.isSealed()
                    ? "Pressure recovery: +" + (menu.getPressureGain() / 10.0D) + "%/s"
                    : "Pressure cannot recover while the habitat is leaking."), mouseX, mouseY);
        } else if (inside(x, y, 18, 119, 198, 16)) {
            graphics.renderTooltip(font, Component.literal("Climate recovery " + menu.getClimateRecovery()
                    + " / decay " + menu.getClimateDecay()), mouseX, mouseY);
        } else if (inside(x, y, 18, 137, 198, 16)) {
            graphics.renderTooltip(font, Component.literal("Habitat oxygen reserve: "
                    + compactNumber(menu.getOxygen()) + " / "
                    + compactNumber(menu.getOxygenCapacity()) + " O2"), mouseX, mouseY);
        } else if (inside(x, y, 18, 155, 198, 16)) {
            graphics.renderTooltip(font, Component.literal("Environmental load: "
                    + menu.getEnergyPercent() + "% of the configured FE requirement."), mouseX, mouseY);
        }
    }
}
