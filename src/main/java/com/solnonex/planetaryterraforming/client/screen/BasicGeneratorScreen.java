/*
 * Draws the basic generator's GUI: a fuel slot, a vertical burn-time gauge, an energy bar and a
 * status light, with the player inventory below. A fuel-route panel shows that fuel comes in by
 * hand or by item pipe. Every bar value is read from the menu on each frame, and hovering the
 * status light or the route panel shows a text tooltip.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.BasicGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BasicGeneratorScreen extends PTMachineScreen<BasicGeneratorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 220;
    private static final int FUEL_ROUTE_X = 111;
    private static final int FUEL_ROUTE_Y = 80;
    private static final int FUEL_ROUTE_W = 89;
    private static final int FUEL_ROUTE_H = 17;

    public BasicGeneratorScreen(BasicGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
        inventoryLabelX = 29;
        inventoryLabelY = 113;
    }

    /**
     * The header reports whether the menu is networked: green HABITAT POWER when it is, amber
     * STANDALONE otherwise.
     */
    @Override protected String connectionLabel() { return menu.isNetworked() ? "HABITAT POWER" : "STANDALONE"; }
    @Override protected int connectionColor() { return menu.isNetworked() ? 0xFF55C76A : 0xFFE3A63A; }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawPanel(graphics, 7, 27, 206, 78);
        drawSlot(graphics, 29, 49);
        // The gauge is given the current burn time against the maximum burn time, both from the
        // menu.
        drawVerticalGauge(graphics, 58, 45, 10, 31, menu.getBurnTime(), menu.getMaxBurnTime(), 0xFFE3A63A);
        drawGauge(graphics, 89, 55, 111, 9, menu.getEnergyStored(), menu.getEnergyCapacity(), 0xFFE3AD31);
        // Green while burn time is above zero, grey when idle.
        drawStatusIndicator(graphics, 89, 82, menu.getBurnTime() > 0 ? 0xFF55C76A : 0xFF657078);

        // Fuel route panel: solid fuel arrives manually or through an attached item pipe.
        drawPanel(graphics, FUEL_ROUTE_X, FUEL_ROUTE_Y, FUEL_ROUTE_W, FUEL_ROUTE_H);
        // renderItem takes screen coordinates, so leftPos and topPos are added here, while the
        // draw helpers above are given GUI-relative positions.
        graphics.renderItem(new ItemStack(Items.COAL), leftPos + FUEL_ROUTE_X + 4, topPos + FUEL_ROUTE_Y + 1);
        drawPipeArrow(graphics, 140, 88, 0xFF45C6E8);
        drawStatusIndicator(graphics, 185, 83, 0xFF45C6E8);
        drawInventoryWell(graphics, 22, 121, 176, 92, 29, 130, 188);
    }

    /**
     * Draws a rightward arrow at GUI-relative coordinates: a 16-pixel shaft two pixels tall
     * centred on y, plus two 3x3 blocks at its right end just above and below the shaft that form
     * the head.
     */
    private void drawPipeArrow(GuiGraphics graphics, int x, int y, int color) {
        int ax = leftPos + x;
        int ay = topPos + y;
        graphics.fill(ax, ay - 1, ax + 16, ay + 1, color);
        graphics.fill(ax + 13, ay - 4, ax + 16, ay - 1, color);
        graphics.fill(ax + 13, ay + 1, ax + 16, ay + 4, color);
    }

    @Override
    protected void renderMachineLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, "Fuel", 29, 37, 0xFF9FB1BA, false);
        graphics.drawString(font, "Burn", 53, 80, 0xFF9FB1BA, false);
        graphics.drawString(font, "Habitat / machine power", 89, 38, 0xFF9FB1BA, false);
        graphics.drawString(font, compactNumber(menu.getEnergyStored()) + " / " + compactNumber(menu.getEnergyCapacity()) + " FE",
            89, 69, 0xFFE6EEF2, false);
        graphics.drawString(font, "MANUAL / PIPE", FUEL_ROUTE_X + 34, FUEL_ROUTE_Y + 5, 0xFF9FB1BA, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs the base render first so the tooltips below are drawn over the screen contents.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Converts the mouse position to GUI-relative coordinates, the space the hit boxes below
        // are given in.
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        // Hit box around the burn status light drawn at (89, 82).
        if (inside(x, y, 86, 79, 17, 17)) {
            graphics.renderTooltip(font, Component.literal(menu.getBurnTime() > 0 ? "Generator is burning solid fuel and producing FE."
                : "Generator is idle."), mouseX, mouseY);
        } else if (inside(x, y, FUEL_ROUTE_X, FUEL_ROUTE_Y, FUEL_ROUTE_W, FUEL_ROUTE_H)) {
            graphics.renderTooltip(font, Component.literal("Solid fuel is supplied manually or by an attached item pipe; passive Habitat Logistics fuel feeding is retired."), mouseX, mouseY);
        }
    }
}
