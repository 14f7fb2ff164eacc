/*
 * Draws the gateway console and turns clicks on its two buttons into menu button ids sent to the
 * server. Every value comes from the menu. Stage 0 is shown as gathering materials, 1 as building
 * with a placed-block count, 2 as a finished structure and 3 as an active portal. The manifest
 * column lists each EndGatewayBlueprint material in order. renderBg draws a slot per row, and
 * renderMachineLabels and the tooltip code use the same row spacing, so all three stay aligned.
 */
package com.solnonex.planetaryterraforming.client.screen;

import com.solnonex.planetaryterraforming.gateway.EndGatewayBlueprint;
import com.solnonex.planetaryterraforming.menu.EndGatewayMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Gateway console showing energy, the material chamber, build progress and
 * portal state, alongside a build manifest of the required materials.
 */
public final class EndGatewayScreen extends PTMachineScreen<EndGatewayMenu> {
    private static final int MANIFEST_X = 196;
    private static final int MANIFEST_WIDTH = 134;
    private static final int MANIFEST_FIRST_ROW_Y = 50;
    /**
     * Manifest rows are 19 pixels apart starting at y 50; the slot behind each icon is drawn 4
     * pixels higher.
     */
    private static final int MANIFEST_ROW_HEIGHT = 19;

    public EndGatewayScreen(EndGatewayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 336, 218);
        inventoryLabelX = 17;
        inventoryLabelY = 117;
    }

    @Override protected String connectionLabel() { return "DIMENSIONAL GATEWAY"; }
    @Override protected int connectionColor() { return 0xFFE3AD31; }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawFrame(graphics);

        // Energy gauge.
        drawPanel(graphics, 6, 27, 184, 36);
        drawGauge(graphics, 12, 46, 172, 10, menu.getEnergy(), menu.getCapacity(), 0xFFE3AD31);

        // Material chamber with nine slots.
        drawPanel(graphics, 6, 67, 184, 36);
        // Nine slot frames 18 pixels apart, from x 16 to 160.
        for (int i = 0; i < 9; i++) drawSlot(graphics, 16 + i * 18, 73);

        // Stage track: materials, construction, portal.
        int lineY = topPos + 97;
        graphics.fill(leftPos + 31, lineY, leftPos + 165, lineY + 2, 0xFF26343B);
        drawStatusIndicator(graphics, 25, 92, stageColor(0));
        drawStatusIndicator(graphics, 92, 92, stageColor(1));
        drawStatusIndicator(graphics, 159, 92, stageColor(2));

        // The deploy button is green in stage 0 once every material is present, amber while some
        // are missing, and dark in any other stage.
        int deployColor = menu.getStage() == 0 ? menu.hasAllConstructionMaterials() ? 0xFF285E3A : 0xFF664B22 : 0xFF10171B;
        drawButton(graphics, 6, 105, 88, 17, deployColor);
        // The activate button is lit green in stage 2 and blue in stage 3, when its label reads
        // CLOSE.
        drawButton(graphics, 100, 105, 90, 17, menu.getStage() == 2 ? 0xFF285E3A : menu.getStage() == 3 ? 0xFF245565 : 0xFF10171B);
        drawInventoryWell(graphics, 10, 124, 176, 92, 17, 130, 188);

        drawPanel(graphics, MANIFEST_X, 27, MANIFEST_WIDTH, 189);
        int index = 0;
        for (EndGatewayBlueprint.Material ignored : EndGatewayBlueprint.materials()) {
            int y = MANIFEST_FIRST_ROW_Y + index * MANIFEST_ROW_HEIGHT;
            drawSlot(graphics, MANIFEST_X + 6, y - 4);
            index++;
        }
    }

    private int stageColor(int node) {
        int stage = menu.getStage();
        return switch (node) {
            // Node 0 turns green once construction has begun or, in stage 0, once all materials
            // are present. Node 1 is blue during stage 1 and green after, and node 2 is blue in
            // stage 2 and green in stage 3. Stage 1 therefore shows green, blue, grey.
            case 0 -> stage >= 1 ? 0xFF55C76A : menu.hasAllConstructionMaterials() ? 0xFF55C76A : 0xFF45C6E8;
            case 1 -> stage >= 2 ? 0xFF55C76A : stage == 1 ? 0xFF45C6E8 : 0xFF657078;
            default -> stage == 3 ? 0xFF55C76A : stage == 2 ? 0xFF45C6E8 : 0xFF657078;
        };
    }

    @Override
    protected void renderMachineLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedString(graphics, "Energy " + compactNumber(menu.getEnergy()) + " / " + compactNumber(menu.getCapacity()) + " FE",
            11, 34, 174, 0xFFE6EEF2);
        String stageText = switch (menu.getStage()) {
            case 0 -> menu.hasAllConstructionMaterials() ? "DEPLOY" : "MATERIALS";
            case 1 -> "BUILD " + menu.getBuildIndex() + "/" + EndGatewayBlueprint.PLACEMENT_COUNT;
            case 2, 3 -> "STRUCTURE BUILT";
            // Any stage outside 0 to 3 falls back to the stage 0 text.
            default -> menu.hasAllConstructionMaterials() ? "DEPLOY" : "MATERIALS";
        };
        centeredFitted(graphics, stageText, 50, 110, 82,
            menu.getStage() == 1 ? 0xFF45C6E8 : menu.getStage() == 0 && !menu.hasAllConstructionMaterials() ? 0xFFE3A63A : 0xFFE6EEF2);
        centered(graphics, menu.getStage() == 3 ? "CLOSE" : "ACTIVATE", 145, 110, 0xFFE6EEF2);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF9FB1BA, false);

        graphics.drawString(font, "BUILD MANIFEST", 203, 33, 0xFFE6EEF2, false);
        graphics.drawString(font, menu.getStage() == 0 ? menu.hasAllConstructionMaterials() ? "READY TO DEPLOY" : "SUPPLY ALL ITEMS" : "MATERIALS COMMITTED",
            203, 42, menu.getStage() <= 0 && !menu.hasAllConstructionMaterials() ? 0xFFE3A63A : 0xFF55C76A, false);
        int index = 0;
        for (EndGatewayBlueprint.Material material : EndGatewayBlueprint.materials()) {
            int rowY = MANIFEST_FIRST_ROW_Y + index * MANIFEST_ROW_HEIGHT;
            ItemStack icon = new ItemStack(material.item());
            graphics.renderItem(icon, 203, rowY - 3);
            // Past stage 0 the materials are committed, so each row reports the full count, e.g.
            // 8/8, instead of asking the menu for the chamber count.
            int have = menu.getStage() > 0 ? material.count() : menu.getConstructionMaterialCount(material.item());
            boolean enough = have >= material.count();
            int color = enough ? 0xFF55C76A : 0xFFE3A63A;
            String name = material.item().getDescription().getString();
            drawFittedString(graphics, name, 224, rowY, 66, 0xFFE6EEF2);
            String count = have + "/" + material.count();
            // Right-aligns the count 7 pixels inside the manifest's right edge: a count 20 pixels
            // wide starts at 196 + 134 - 7 - 20 = 303.
            int countX = MANIFEST_X + MANIFEST_WIDTH - 7 - font.width(count);
            graphics.drawString(font, count, countX, rowY, color, false);
            index++;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        if (inside(x, y, 22, 89, 18, 18)) {
            graphics.renderTooltip(font, Component.literal(menu.getStage() == 0 ? "Materials: the complete bill is shown in the Build Manifest." : "Construction materials committed."), mouseX, mouseY);
        } else if (inside(x, y, 89, 89, 18, 18)) {
            String text = menu.getStage() == 1 ? "Construction: " + menu.getBuildIndex() + " / " + EndGatewayBlueprint.PLACEMENT_COUNT + " blocks placed."
                : menu.getStage() >= 2 ? "Construction complete." : "Construction has not started.";
            graphics.renderTooltip(font, Component.literal(text), mouseX, mouseY);
        } else if (inside(x, y, 156, 89, 18, 18)) {
            graphics.renderTooltip(font, Component.literal(menu.getStage() == 3 ? "Gateway active: portal is consuming 40 FE/t." : menu.getStage() == 2 ? "Gateway structure ready to activate." : "Portal activation is locked until construction finishes."), mouseX, mouseY);
        } else if (inside(x, y, MANIFEST_X, 27, MANIFEST_WIDTH, 189)) {
            // Adding 4 lines row boundaries up with the slot tops: y 46 to 64 is row 0 and y 65 is
            // row 1. floorDiv keeps points above the first row negative so the range check below
            // rejects them.
            int row = Math.floorDiv(y - MANIFEST_FIRST_ROW_Y + 4, MANIFEST_ROW_HEIGHT);
            if (row >= 0 && row < EndGatewayBlueprint.materials().size()) {
                EndGatewayBlueprint.Material material = EndGatewayBlueprint.materials().get(row);
                int have = menu.getStage() > 0 ? material.count() : menu.getConstructionMaterialCount(material.item());
                graphics.renderTooltip(font, Component.literal(material.item().getDescription().getString() + ": " + have + " / " + material.count()), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here, and only when the client has a game mode to send the
        // click through.
        if (button == 0 && minecraft != null && minecraft.gameMode != null) {
            // Floors rather than truncates, so fractional positions just left of or above the GUI
            // stay negative.
            int x = (int) Math.floor(mouseX - leftPos);
            int y = (int) Math.floor(mouseY - topPos);
            int id = 0;
            // Each button only yields an id in its matching stage: 1 for deploy in stage 0, 2 for
            // activate in stage 2 and 3 for close in stage 3. Any other click leaves id at 0.
            if (inside(x, y, 6, 105, 88, 17) && menu.getStage() == 0) id = 1;
            else if (inside(x, y, 100, 105, 90, 17) && menu.getStage() == 2) id = 2;
            else if (inside(x, y, 100, 105, 90, 17) && menu.getStage() == 3) id = 3;
            if (id > 0) {
                // Sends the id to the server, where the open menu's button handler receives it.
                // The click is then consumed so the base screen does not also handle it.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
