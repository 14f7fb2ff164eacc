/*
 * Draws the client-side panel for the primitive oxygen generator and reads every shown value from
 * the menu each frame: water, oxygen buffer and burn time, each with its maximum. renderBg draws
 * the frame, four slots, three gauges and a status light. renderMachineLabels writes the captions
 * and numeric readouts. render adds a tooltip over the status light after the base screen has
 * drawn.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.PrimitiveOxygenGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PrimitiveOxygenGeneratorScreen extends PTMachineScreen<PrimitiveOxygenGeneratorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 238;

    public PrimitiveOxygenGeneratorScreen(PrimitiveOxygenGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
        // Places the inventory caption, which renderMachineLabels draws, 8 pixels above the
        // inventory well that starts at y 139.
        inventoryLabelX = 29;
        inventoryLabelY = 131;
    }

    @Override protected String connectionLabel() { return "O2 SUPPLY"; }
    @Override protected int connectionColor() { return 0xFF55D9E8; }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawPanel(graphics, 7, 27, 206, 96);
        // The slots are 52 pixels apart, and the captions in renderMachineLabels are centred 9
        // pixels right of each slot's x.
        drawSlot(graphics, 20, 45); drawSlot(graphics, 72, 45); drawSlot(graphics, 124, 45); drawSlot(graphics, 176, 45);
        drawGauge(graphics, 29, 79, 171, 7, menu.getWaterAmount(), menu.getWaterCapacity(), 0xFF3DADEB);
        drawGauge(graphics, 29, 96, 171, 7, menu.getOxygenBuffer(), menu.getOxygenBufferCapacity(), 0xFF55D9E8);
        // The burn gauge ends at x 180, 20 pixels short of the others, which leaves room for the
        // status indicator at x 188.
        drawGauge(graphics, 29, 113, 151, 5, menu.getBurnTime(), menu.getMaxBurnTime(), 0xFFE3A63A);
        // Green while burn time is positive and grey otherwise; the tooltip in render makes the
        // same test.
        drawStatusIndicator(graphics, 188, 108, menu.getBurnTime() > 0 ? 0xFF55C76A : 0xFF657078);
        drawInventoryWell(graphics, 22, 139, 176, 92, 29, 148, 206);
    }

    @Override
    protected void renderMachineLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        centered(graphics, "Fuel", 29, 34, 0xFF9FB1BA);
        centered(graphics, "Water", 81, 34, 0xFF9FB1BA);
        centered(graphics, "Return", 133, 34, 0xFF9FB1BA);
        centered(graphics, "O2 Tank", 185, 34, 0xFF9FB1BA);
        graphics.drawString(font, "Water  " + compactNumber(menu.getWaterAmount()) + " / " + compactNumber(menu.getWaterCapacity()) + " mB", 29, 69, 0xFFE6EEF2, false);
        graphics.drawString(font, "Oxygen " + compactNumber(menu.getOxygenBuffer()) + " / " + compactNumber(menu.getOxygenBufferCapacity()), 29, 86, 0xFFE6EEF2, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Converts to GUI-relative coordinates so the hit box uses the same layout units as the
        // indicator drawn at 188, 108.
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        if (inside(x, y, 185, 105, 17, 17)) {
            graphics.renderTooltip(font, Component.literal(menu.getBurnTime() > 0
                    ? "Oxygen production active: fuel is burning."
                    : "Oxygen production idle: add fuel/water or free buffer capacity."), mouseX, mouseY);
        }
    }
}
