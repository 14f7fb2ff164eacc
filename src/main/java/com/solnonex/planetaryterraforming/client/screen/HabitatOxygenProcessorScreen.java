/*
 * Draws the client screen for a habitat oxygen processor: an input rack of four slots, a refill
 * slot, a logistics row of buttons, five resource gauges with text rows, a production status light
 * and the player inventory well. Every displayed value is read from the menu on each frame, so the
 * screen holds no state beyond layout constants. The same button rectangles drive the background
 * colours, the click handling and the tooltips. Clicks on those rectangles are sent to the server
 * as inventory button ids on the menu's container.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.HabitatOxygenProcessorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class HabitatOxygenProcessorScreen extends PTHabitatScreen<HabitatOxygenProcessorMenu> {
    /**
     * Overall GUI size passed to the base screen; every other coordinate in this class is relative
     * to its top-left corner.
     */
    private static final int GUI_WIDTH = 402;
    private static final int GUI_HEIGHT = 232;

    // Logistics control layout.
    private static final int INPUT_BUTTON_X = 18;
    /**
     * Input and output buttons share BUTTON_Y and BUTTON_W. The fuel filter button sits directly
     * beneath them (100 + 13 = 113), and its width of 178 runs from INPUT_BUTTON_X 18 to 196,
     * covering both columns.
     */
    private static final int OUTPUT_BUTTON_X = 112;
    private static final int BUTTON_Y = 100;
    private static final int BUTTON_W = 84;
    private static final int BUTTON_H = 13;
    private static final int FUEL_BUTTON_Y = 113;
    private static final int FUEL_BUTTON_W = 178;
    private static final int FUEL_BUTTON_H = 11;

    public HabitatOxygenProcessorScreen(HabitatOxygenProcessorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, GUI_WIDTH, GUI_HEIGHT);
        // Places the player inventory title just above the inventory well drawn at 214, 53 in
        // renderBg.
        this.inventoryLabelX = 224;
        this.inventoryLabelY = 45;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawRaisedPanel(graphics, 9, 27, 198, 201);

        // Input rack.
        drawSlot(graphics, 23, 48);
        drawSlot(graphics, 69, 48);
        drawUpgradeSlot(graphics, 115, 48);
        drawSlot(graphics, 161, 48);

        // Fuel and Logistics module row.
        drawSlot(graphics, 23, 76);
        if (menu.hasStorage()) {
            // Mouse coordinates arrive in screen space. Subtracting leftPos/topPos moves them into
            // the same GUI-relative space as the button constants, so inside can test them
            // directly.
            int localMouseX = mouseX - leftPos;
            int localMouseY = mouseY - topPos;
            // Hover takes priority over state: a hovered button is drawn in the highlight blue,
            // otherwise green when the matching auto mode is on and grey when it is off.
            drawButton(graphics, INPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H,
                    inside(localMouseX, localMouseY, INPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H) ? 0xFF245565
                            : menu.isAutoInput() ? 0xFF285E3A : 0xFF30434C);
            drawButton(graphics, OUTPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H,
                    inside(localMouseX, localMouseY, OUTPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H) ? 0xFF245565
                            : menu.isAutoOutput() ? 0xFF285E3A : 0xFF30434C);
            // The fuel filter button has no on/off state, so only hover changes its colour.
            drawButton(graphics, INPUT_BUTTON_X, FUEL_BUTTON_Y, FUEL_BUTTON_W, FUEL_BUTTON_H,
                    inside(localMouseX, localMouseY, INPUT_BUTTON_X, FUEL_BUTTON_Y, FUEL_BUTTON_W, FUEL_BUTTON_H)
                            ? 0xFF245565
                            : 0xFF30434C);
            // The glyph centres at 35 and 129 sit 17 px right of each button's left edge. The
            // input glyph is drawn pointing into the machine and the output glyph is mirrored.
            drawTransferGlyph(graphics, 35, 106, true, menu.isAutoInput() ? 0xFF55C76A : 0xFF9FB1BA);
            drawTransferGlyph(graphics, 129, 106, false, menu.isAutoOutput() ? 0xFF55C76A : 0xFF9FB1BA);
            drawStatusIndicator(graphics, 87, 101, menu.isAutoInput() ? 0xFF55C76A : 0xFF657078);
            drawStatusIndicator(graphics, 181, 101, menu.isAutoOutput() ? 0xFF55C76A : 0xFF657078);
            drawFuelFilterIcon(graphics);
        } else {
            // While locked, one flat panel of height 13 + 11 = 24 replaces both button rows. It
            // has no hover or state colours and no filter icons.
            drawPanel(graphics, INPUT_BUTTON_X, BUTTON_Y, FUEL_BUTTON_W, BUTTON_H + FUEL_BUTTON_H);
            drawStatusIndicator(graphics, 22, 106, 0xFF657078);
        }

        drawPanel(graphics, 14, 124, 188, 84);
        // The gauges are stacked 17 px apart (131 to 199). Each is 61 px wide at x 60, between the
        // row label at x 18 and the right-aligned value text ending at x 198.
        drawGauge(graphics, 60, 131, 61, 7, menu.getWater(), menu.getWaterCapacity(), 0xFF3DADEB);
        drawGauge(graphics, 60, 148, 61, 7, menu.getCarbon(), menu.getCarbonCapacity(), 0xFF9FB1BA);
        drawGauge(graphics, 60, 165, 61, 7, menu.getOxygen(), menu.getOxygenCapacity(), 0xFF55D9E8);
        drawGauge(graphics, 60, 182, 61, 7, menu.getEnergy(), menu.getEnergyCapacity(), 0xFFE3AD31);
        drawGauge(graphics, 60, 199, 61, 7, menu.getFilter(), menu.getFilterCapacity(), 0xFFE3A63A);
        // The tooltip rectangle 126, 157, 20×20 in render surrounds this indicator.
        drawStatusIndicator(graphics, 132, 162, productionStatusColor());

        drawInventoryWell(graphics, 214, 53, 176, 120, 221, 64, 140);
    }

    /**
     * Green when oxygen is being produced. Amber when energy, water and carbon are all non-zero
     * yet production is 0. Red otherwise. For example, production 0, energy 500, water 1000 and
     * carbon 0 gives red, because carbon is 0.
     */
    private int productionStatusColor() {
        if (menu.getProduction() > 0) {
            return 0xFF55C76A;
        }
        if (menu.getEnergy() > 0 && menu.getWater() > 0 && menu.getCarbon() > 0) {
            return 0xFFE3A63A;
        }
        return 0xFFD95555;
    }

    private void drawTransferGlyph(GuiGraphics graphics, int cx, int cy, boolean intoMachine, int color) {
        int x = leftPos + cx;
        int y = topPos + cy;
        int direction = intoMachine ? 1 : -1;
        // Traced for intoMachine: direction 1, so start = x−6 and end = x+6. The shaft spans x−6
        // to x+7, and both barbs run from end−3 to end+1, so the head is at the right end. For
        // output, direction −1 swaps start and end, putting the barbs at x−6 on the left.
        int start = x - direction * 6;
        int end = x + direction * 6;
        // Math.min/Math.max keep the shaft's left edge smaller than its right edge whichever way
        // the arrow points.
        graphics.fill(Math.min(start, end), y - 1, Math.max(start, end) + 1, y + 1, color);
        graphics.fill(end - direction * 3, y - 4, end + (direction > 0 ? 1 : 0), y - 1, color);
        graphics.fill(end - direction * 3, y + 1, end + (direction > 0 ? 1 : 0), y + 4, color);
    }

    private void drawFuelFilterIcon(GuiGraphics graphics) {
        // 1 shows coal, 2 shows charcoal, and any other value shows both icons side by side, 15 px
        // apart. This matches the label and tooltip switches, which also treat every value except
        // 1 and 2 as "any".
        int filter = menu.getOxygenFuelFilter();
        if (filter == 1) {
            graphics.renderItem(new ItemStack(Items.COAL), leftPos + INPUT_BUTTON_X + 5, topPos + FUEL_BUTTON_Y - 2);
        } else if (filter == 2) {
            graphics.renderItem(new ItemStack(Items.CHARCOAL), leftPos + INPUT_BUTTON_X + 5, topPos + FUEL_BUTTON_Y - 2);
        } else {
            graphics.renderItem(new ItemStack(Items.COAL), leftPos + INPUT_BUTTON_X + 5, topPos + FUEL_BUTTON_Y - 2);
            graphics.renderItem(new ItemStack(Items.CHARCOAL), leftPos + INPUT_BUTTON_X + 20, topPos + FUEL_BUTTON_Y - 2);
        }
    }

    @Override
    protected void renderHabitatLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Positions here carry no leftPos/topPos offset, matching inventoryLabelX/Y. The glyph and
        // icon helpers, by contrast, add the offset to their coordinates explicitly.
        centered(graphics, "Water", 32, 36, 0xFF9FB1BA);
        centered(graphics, "Carbon", 78, 36, 0xFF9FB1BA);
        centered(graphics, "Upgrade", 124, 36, 0xFF9FB1BA);
        centered(graphics, "Buckets", 170, 36, 0xFF9FB1BA);
        graphics.drawString(this.font, "Refill Tank", 44, 80, 0xFF9FB1BA, false);

        if (menu.hasStorage()) {
            graphics.drawString(this.font, "AUTO INPUT", 47, 102, 0xFFE6EEF2, false);
            graphics.drawString(this.font, "AUTO OUTPUT", 141, 102, 0xFFE6EEF2, false);
            // Any filter value other than 1 or 2 falls to the default label.
            String fuelLabel = switch (menu.getOxygenFuelFilter()) {
                case 1 -> "COAL / BLOCK";
                case 2 -> "CHARCOAL";
                default -> "ANY CARBON FUEL";
            };
            centered(graphics, fuelLabel, 126, 114, 0xFFE6EEF2);
        } else {
            graphics.drawString(this.font, "LOGISTICS AUTOMATION LOCKED", 40, 108, 0xFF9FB1BA, false);
        }

        // Each text row's y is one pixel above its gauge's y (130 vs 131, and so on). The "mB",
        // "FE" and "O2" units are appended with no space, and carbon gets no unit.
        resourceRow(graphics, "Water", menu.getWater(), menu.getWaterCapacity(), "mB", 130);
        resourceRow(graphics, "Carbon", menu.getCarbon(), menu.getCarbonCapacity(), "", 147);
        resourceRow(graphics, "Oxygen", menu.getOxygen(), menu.getOxygenCapacity(), "O2", 164);
        resourceRow(graphics, "Power", menu.getEnergy(), menu.getEnergyCapacity(), "FE", 181);
        resourceRow(graphics, "Filter", menu.getFilter(), menu.getFilterCapacity(), "O2", 198);

        graphics.drawString(this.font, "Tier " + menu.getTier(), 17, 216, 0xFFE6EEF2, false);
        // For example, production 12 with capacity 40 gives "Production 12/40 O2/s", right-aligned
        // so it ends at x 200.
        String production = "Production " + menu.getProduction() + "/" + menu.getProductionCapacity() + " O2/s";
        graphics.drawString(this.font, production, 200 - this.font.width(production), 216, 0xFF9FB1BA, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF9FB1BA, false);
    }

    private void resourceRow(GuiGraphics graphics, String label, int value, int capacity, String unit, int y) {
        graphics.drawString(this.font, label, 18, y, 0xFF9FB1BA, false);
        // The value text is right-aligned to end at x 198 by subtracting its measured font width.
        // For example, a 40 px wide string starts at x 158.
        String text = compactNumber(value) + "/" + compactNumber(capacity) + unit;
        graphics.drawString(this.font, text, 198 - this.font.width(text), y, 0xFFE6EEF2, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks act here, and only when logistics storage is present. The checks on
        // minecraft and gameMode guard against a screen open without a game-mode instance.
        if (button == 0 && menu.hasStorage() && this.minecraft != null && this.minecraft.gameMode != null) {
            // Flooring before the cast rounds negative fractions down (−0.5 becomes −1, not 0), so
            // points just left of or above the GUI stay outside.
            int x = (int) Math.floor(mouseX - leftPos);
            int y = (int) Math.floor(mouseY - topPos);
            // The fuel filter rectangle is tested first and sends 3012. The input and output
            // buttons send 3010 and 3011. Each hit consumes the click.
            if (inside(x, y, INPUT_BUTTON_X, FUEL_BUTTON_Y, FUEL_BUTTON_W, FUEL_BUTTON_H)) {
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3012);
                return true;
            }
            if (inside(x, y, INPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3010);
                return true;
            }
            if (inside(x, y, OUTPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3011);
                return true;
            }
        }
        // Misses, other mouse buttons and the locked state all fall through to the base class.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen is rendered first so the tooltips drawn below paint on top of it. The else-if
        // chain shows at most one tooltip.
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        // The input, output and fuel filter tooltips also show while locked, to explain how to
        // unlock automation.
        if (inside(x, y, INPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
            graphics.renderTooltip(this.font, Component.literal(menu.hasStorage()
                    ? (menu.isAutoInput() ? "Logistics auto-input is enabled." : "Click to enable Logistics auto-input.")
                    : "Install/activate Habitat Logistics storage to unlock automation."), mouseX, mouseY);
        } else if (inside(x, y, OUTPUT_BUTTON_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
            graphics.renderTooltip(this.font, Component.literal(menu.hasStorage()
                    ? (menu.isAutoOutput() ? "Logistics auto-output is enabled." : "Click to enable Logistics auto-output.")
                    : "Install/activate Habitat Logistics storage to unlock automation."), mouseX, mouseY);
        } else if (inside(x, y, INPUT_BUTTON_X, FUEL_BUTTON_Y, FUEL_BUTTON_W, FUEL_BUTTON_H)) {
            // The tooltip wording for each filter value differs from the shorter uppercase labels
            // drawn in renderHabitatLabels.
            String selected = switch (menu.getOxygenFuelFilter()) {
                case 1 -> "Coal or coal blocks";
                case 2 -> "Charcoal";
                default -> "Any supported carbon fuel";
            };
            graphics.renderTooltip(this.font, Component.literal(menu.hasStorage()
                    ? "Automatic fuel filter: " + selected + ". Click to cycle."
                    : "Install/activate Habitat Logistics storage to unlock automation."), mouseX, mouseY);
        } else if (inside(x, y, 126, 157, 20, 20)) {
            graphics.renderTooltip(this.font, Component.literal(menu.getProduction() > 0
                    ? "Life support is actively producing " + menu.getProduction() + " O2/s."
                    : "Oxygen production is currently idle or resource-limited."), mouseX, mouseY);
        }
    }
}
