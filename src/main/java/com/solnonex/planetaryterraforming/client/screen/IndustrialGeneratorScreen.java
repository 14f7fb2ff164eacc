/*
 * Draws the client screen for an industrial generator: a fuel slot with a vertical burn gauge,
 * energy and lava gauges, a running light, a module row and the player inventory well. The
 * generator's networked state decides the connection label and colour, and also decides whether
 * the lava auto-draw control is a live toggle or a locked panel. Left clicks on that toggle are
 * sent as an inventory button id. Tooltips explain the status light and both module cells. All
 * values are read from the menu on every frame.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.menu.IndustrialGeneratorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class IndustrialGeneratorScreen extends PTMachineScreen<IndustrialGeneratorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 220;

    // Module row: fuel item, then item pipe, then habitat-backed lava auto-draw.
    private static final int FUEL_INFO_X = 89;
    private static final int AUTO_Y = 77;
    private static final int FUEL_INFO_W = 53;
    private static final int LAVA_AUTO_X = 146;
    private static final int LAVA_AUTO_W = 54;
    private static final int AUTO_H = 17;

    public IndustrialGeneratorScreen(IndustrialGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GUI_WIDTH, GUI_HEIGHT);
        // Places the inventory title above the inventory well drawn at 22, 121.
        this.inventoryLabelX = 29;
        this.inventoryLabelY = 113;
    }

    @Override
    protected String connectionLabel() {
        // The networked state selects both the label text and the green or amber colour returned
        // by connectionColor.
        return menu.isNetworked() ? "HABITAT POWER" : "STANDALONE";
    }

    @Override
    protected int connectionColor() {
        return menu.isNetworked() ? 0xFF55C76A : 0xFFE3A63A;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);
        drawPanel(graphics, 7, 27, 206, 85);

        drawSlot(graphics, 29, 49);
        // The vertical bar at 58, 45 fills by the ratio of remaining burn time to maximum burn
        // time.
        drawVerticalGauge(graphics, 58, 45, 10, 31, menu.getBurnTime(), menu.getMaxBurnTime(), 0xFFE3A63A);
        drawGauge(graphics, 89, 55, 111, 9, menu.getEnergyStored(), menu.getEnergyCapacity(), 0xFFE3AD31);
        // A thin 6 px lava bar sits below the module row. Its text is drawn at y 95 in
        // renderMachineLabels.
        drawGauge(graphics, 89, 104, 111, 6, menu.getLavaStored(), menu.getLavaCapacity(), 0xFFE3A63A);
        drawStatusIndicator(graphics, 70, 82, menu.isGenerating() ? 0xFF55C76A : 0xFF657078);

        drawPanel(graphics, FUEL_INFO_X, AUTO_Y, FUEL_INFO_W, AUTO_H);
        // The coal icon and pipe arrow are decoration only: the fuel cell is a plain panel and
        // mouseClicked ignores it.
        graphics.renderItem(new ItemStack(Items.COAL), leftPos + FUEL_INFO_X + 3, topPos + AUTO_Y + 1);
        drawPipeArrow(graphics, 116, 85, 0xFF45C6E8);

        // When networked, the lava cell is a button coloured by the auto-draw state. When not
        // networked, it is a flat panel with a grey light that mouseClicked never acts on.
        if (menu.isNetworked()) {
            drawButton(graphics, LAVA_AUTO_X, AUTO_Y, LAVA_AUTO_W, AUTO_H,
                    menu.isHabitatAutoLava() ? 0xFF285E3A : 0xFF30434C);
            graphics.renderItem(new ItemStack(Items.LAVA_BUCKET), leftPos + LAVA_AUTO_X + 4, topPos + AUTO_Y + 1);
            drawStatusIndicator(graphics, 183, 80, menu.isHabitatAutoLava() ? 0xFF55C76A : 0xFF657078);
        } else {
            drawPanel(graphics, LAVA_AUTO_X, AUTO_Y, LAVA_AUTO_W, AUTO_H);
            graphics.renderItem(new ItemStack(Items.LAVA_BUCKET), leftPos + LAVA_AUTO_X + 4, topPos + AUTO_Y + 1);
            drawStatusIndicator(graphics, 183, 80, 0xFF657078);
        }

        drawInventoryWell(graphics, 22, 121, 176, 92, 29, 130, 188);
    }

    private void drawPipeArrow(GuiGraphics graphics, int x, int y, int color) {
        int ax = leftPos + x;
        int ay = topPos + y;
        // The shaft is 12 px wide and 2 px tall. Both barbs occupy ax+9 to ax+12, so the arrow
        // points right. Drawn at x 116, it sits inside the fuel cell after the coal icon.
        graphics.fill(ax, ay - 1, ax + 12, ay + 1, color);
        graphics.fill(ax + 9, ay - 4, ax + 12, ay - 1, color);
        graphics.fill(ax + 9, ay + 1, ax + 12, ay + 4, color);
    }

    @Override
    protected void renderMachineLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, "Fuel", 29, 37, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Burn", 53, 80, 0xFF9FB1BA, false);
        graphics.drawString(this.font, "Industrial power / FE", 89, 38, 0xFF9FB1BA, false);
        graphics.drawString(this.font, compactNumber(menu.getEnergyStored()) + " / " + compactNumber(menu.getEnergyCapacity()) + " FE", 89, 69, 0xFFE6EEF2, false);
        // The lava text is fitted to 111 px, the same width as the lava gauge beneath it, so large
        // values cannot run past the panel.
        drawFittedString(graphics, "Lava " + compactNumber(menu.getLavaStored()) + " / " + compactNumber(menu.getLavaCapacity()) + " mB",
                89, 95, 111, 0xFFE3A63A);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF9FB1BA, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on a networked generator are handled. Otherwise the click goes to the
        // base class.
        if (button == 0 && menu.isNetworked() && this.minecraft != null && this.minecraft.gameMode != null) {
            int x = (int) Math.floor(mouseX - leftPos);
            int y = (int) Math.floor(mouseY - topPos);
            if (inside(x, y, LAVA_AUTO_X, AUTO_Y, LAVA_AUTO_W, AUTO_H)) {
                // Sends the menu's lava-toggle id and consumes the click.
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, IndustrialGeneratorMenu.BUTTON_TOGGLE_HABITAT_LAVA);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        // This 17×17 rectangle surrounds the status light drawn at 70, 82.
        if (inside(x, y, 67, 79, 17, 17)) {
            graphics.renderTooltip(this.font, Component.literal(menu.isGenerating()
                    ? "Generator is actively producing FE from its current fuel source."
                    : "Generator is idle."), mouseX, mouseY);
        } else if (inside(x, y, FUEL_INFO_X, AUTO_Y, FUEL_INFO_W, AUTO_H)) {
            graphics.renderTooltip(this.font, Component.literal("Solid fuel is supplied manually or by an attached item pipe."), mouseX, mouseY);
        } else if (inside(x, y, LAVA_AUTO_X, AUTO_Y, LAVA_AUTO_W, AUTO_H)) {
            // When not networked, the tooltip explains the connection requirement instead of the
            // toggle state, matching the locked panel drawn in renderBg.
            String tip = !menu.isNetworked()
                    ? "Connect this generator to a habitat to draw lava from its fluid network."
                    : (menu.isHabitatAutoLava() ? "Automatic lava draw from the Habitat fluid network is enabled."
                            : "Automatic lava draw is disabled. Click to enable it.");
            graphics.renderTooltip(this.font, Component.literal(tip), mouseX, mouseY);
        }
    }
}
