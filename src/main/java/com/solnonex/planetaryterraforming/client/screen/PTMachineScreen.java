/*
 * A base for machine screens with the same header layout as the habitat screen: the title is cut
 * to fit beside a right-aligned connection badge. Subclasses change the badge through
 * `connectionLabel`/`connectionColor` and draw the rest in `renderMachineLabels`.
 */
package com.solnonex.planetaryterraforming.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PTMachineScreen<M extends AbstractContainerMenu> extends PTBaseScreen<M> {

    protected PTMachineScreen(M menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(menu, playerInventory, title, imageWidth, imageHeight);
    }

    /** Text of the status badge shown in the header. */
    protected String connectionLabel() {
        return "STANDALONE";
    }

    /**
     * Badge colour paired with `connectionLabel`; it is used both for the badge's top line and for
     * its text.
     */
    protected int connectionColor() {
        return PTScreenTheme.WARNING;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String status = connectionLabel();
        int statusWidth = font.width(status) + 10;
        // The `+ 10` matches the badge's 5-pixel padding on each side, so the title is trimmed
        // against the badge's real width.
        int titleMax = Math.max(24, imageWidth - 14 - statusWidth - titleLabelX);
        g.drawString(font, fitText(title.getString(), titleMax), titleLabelX, titleLabelY, PTScreenTheme.TEXT, false);
        PTScreenTheme.badge(g, font, status, imageWidth - 7, 4, connectionColor());
        // Because this override does not call `super.renderLabels`, the vanilla title and
        // inventory labels are not drawn, so subclasses must draw the inventory label themselves.
        renderMachineLabels(g, mouseX, mouseY);
    }

    protected abstract void renderMachineLabels(GuiGraphics g, int mouseX, int mouseY);
}
