/*
 * A machine screen for the powered oxygen generator that shows three labelled slots, energy, water
 * and oxygen gauges with matching text readouts, a status lamp and the player inventory. All
 * readings come from getters on the menu. `poweredActive` derives the lamp colour and hover text
 * from them, and `render` adds that tooltip after the base rendering so it appears on top.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.PoweredOxygenGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PoweredOxygenGeneratorScreen extends PTMachineScreen<PoweredOxygenGeneratorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 238;

    public PoweredOxygenGeneratorScreen(PoweredOxygenGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
        // The inventory label at y 238 - 107 = 131 sits just above the inventory panel that starts
        // at 139.
        this.inventoryLabelX = 29;
        this.inventoryLabelY = GUI_HEIGHT - 107;
    }

    @Override
    protected String connectionLabel() {
        return "O2 SUPPLY";
    }

    @Override
    protected int connectionColor() {
        return PTScreenTheme.OXYGEN;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        drawFrame(g);

        drawPanel(g, 7, 27, 206, 96);
        // The outlines start at x 45, 101 and 157, so their centres at 54, 110 and 166 match the
        // "Water", "Return" and "O2 Tank" labels.
        drawSlot(g, 45, 45);
        drawSlot(g, 101, 45);
        drawSlot(g, 157, 45);

        drawGauge(g, 29, 79, 171, 7, menu.getEnergyStored(), menu.getEnergyCapacity(), PTScreenTheme.ENERGY);
        drawGauge(g, 29, 96, 171, 7, menu.getWaterAmount(), menu.getWaterCapacity(), PTScreenTheme.WATER);
        // The oxygen gauge is 20 pixels shorter than the others to leave room for the status lamp
        // at x 188.
        drawGauge(g, 29, 113, 151, 7, menu.getOxygenBuffer(), menu.getOxygenBufferCapacity(), PTScreenTheme.OXYGEN);
        drawStatusIndicator(g, GUI_WIDTH - 32, 111, poweredActive() ? PTScreenTheme.GOOD : PTScreenTheme.DISABLED);

        // The hotbar row is at 238 - 32 = 206. With main rows at 148, 166 and 184, the panel from
        // 139 to 231 encloses all four rows.
        drawInventoryWell(g, 22, 139, 176, 92, 29, GUI_HEIGHT - 90, GUI_HEIGHT - 32);
    }

    @Override
    protected void renderMachineLabels(GuiGraphics g, int mouseX, int mouseY) {
        centered(g, "Water", 54, 34, PTScreenTheme.MUTED);
        centered(g, "Return", 110, 34, PTScreenTheme.MUTED);
        centered(g, "O2 Tank", 166, 34, PTScreenTheme.MUTED);

        // Each readout line sits 10 pixels above its gauge (69 over 79, 86 over 96, 103 over 113);
        // `compactNumber` turns, for example, 12500 FE into "12.5k".
        g.drawString(font, "Power   " + compactNumber(menu.getEnergyStored()) + " / " + compactNumber(menu.getEnergyCapacity()) + " FE",
                29, 69, PTScreenTheme.TEXT, false);
        g.drawString(font, "Water   " + compactNumber(menu.getWaterAmount()) + " / " + compactNumber(menu.getWaterCapacity()) + " mB",
                29, 86, PTScreenTheme.TEXT, false);
        g.drawString(font, "Oxygen  " + compactNumber(menu.getOxygenBuffer()) + " / " + compactNumber(menu.getOxygenBufferCapacity()),
                29, 103, PTScreenTheme.TEXT, false);
        // Drawn here because `PTMachineScreen.renderLabels` skips the vanilla label drawing.
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PTScreenTheme.MUTED, false);
    }

    /**
     * True only when there is stored energy, some water, and room left in the oxygen buffer. A
     * full buffer therefore shows as idle even with power and water present.
     */
    private boolean poweredActive() {
        return menu.getEnergyStored() > 0 && menu.getWaterAmount() > 0 && menu.getOxygenBuffer() < menu.getOxygenBufferCapacity();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int localX = mouseX - leftPos;
        int localY = mouseY - topPos;
        // The 17x17 hover box starts at local (185,108), 3 pixels around the 11x11 lamp drawn at
        // (188,111), so the tooltip triggers slightly outside the lamp itself.
        if (inside(localX, localY, GUI_WIDTH - 35, 108, 17, 17)) {
            g.renderTooltip(font, Component.literal(poweredActive()
                    ? "Oxygen production active: FE and water are available."
                    : "Oxygen production idle: check FE, water, or oxygen buffer capacity."), mouseX, mouseY);
        }
    }
}
