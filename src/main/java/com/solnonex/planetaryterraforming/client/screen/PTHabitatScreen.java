/*
 * A base for habitat screens that draws a header with the fitted title on the left and a status
 * badge on the right, then hands the remaining labels to `renderHabitatLabels`.
 */
package com.solnonex.planetaryterraforming.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PTHabitatScreen<M extends AbstractContainerMenu> extends PTBaseScreen<M> {

    protected PTHabitatScreen(M menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(menu, playerInventory, title, imageWidth, imageHeight);
    }

    /**
     * Overridable default badge text; its pixel width also shrinks the space left for the title.
     */
    protected String habitatStatusLabel() {
        return "HABITAT ONLINE";
    }

    protected int habitatStatusColor() {
        return PTScreenTheme.GOOD;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String status = habitatStatusLabel();
        int statusWidth = font.width(status) + 10;
        // The title space is the image width minus margins, the badge width and the title inset,
        // with a floor of 24 pixels. For example, a 60-pixel status in a 220-wide screen leaves
        // 220 - 14 - 70 - 9 = 127.
        int titleMax = Math.max(24, imageWidth - 14 - statusWidth - titleLabelX);
        g.drawString(font, fitText(title.getString(), titleMax), titleLabelX, titleLabelY, PTScreenTheme.TEXT, false);
        PTScreenTheme.badge(g, font, status, imageWidth - 7, 4, habitatStatusColor());
        renderHabitatLabels(g, mouseX, mouseY);
    }

    protected abstract void renderHabitatLabels(GuiGraphics g, int mouseX, int mouseY);
}
