/*
 * A base for management screens that adds a row of tabs under the header. `drawTab` and `tabHit`
 * share the `TAB_Y`/`TAB_HEIGHT` band, so what is drawn lines up with what is clickable. The
 * header uses the same title-beside-badge layout as the other bases, and the remaining labels go
 * to `renderManagementLabels`.
 */
package com.solnonex.planetaryterraforming.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PTManagementScreen<M extends AbstractContainerMenu> extends PTBaseScreen<M> {

    /**
     * The tab band starts at local y 27, below the frame's header divider at 21, and is 18 pixels
     * tall; drawing and hit testing both read these, so change them together.
     */
    protected static final int TAB_Y = 27;
    protected static final int TAB_HEIGHT = 18;

    protected PTManagementScreen(M menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(menu, playerInventory, title, imageWidth, imageHeight);
    }

    protected String managementStatusLabel() {
        return "ONLINE";
    }

    protected int managementStatusColor() {
        return PTScreenTheme.GOOD;
    }

    protected final void drawTab(GuiGraphics g, String label, int x, int width, boolean selected) {
        // A selected tab is filled with `BUTTON_ACTIVE` and its label is drawn in `TEXT`; an
        // unselected tab gets `BUTTON` and a `MUTED` label.
        drawButton(g, x, TAB_Y, width, TAB_HEIGHT, selected ? PTScreenTheme.BUTTON_ACTIVE : PTScreenTheme.BUTTON);
        // `centered` does not offset by the screen origin, so `leftPos`/`topPos` are added here.
        // The label sits 5 pixels into the 18-pixel tab.
        PTScreenTheme.centered(g, font, label, leftPos + x + width / 2, topPos + TAB_Y + 5, selected ? PTScreenTheme.TEXT : PTScreenTheme.MUTED);
    }

    /** Coordinates are relative to the screen's top-left corner. */
    protected final boolean tabHit(double localX, double localY, int x, int width) {
        // Callers subtract `leftPos`/`topPos` from the mouse position first. The bounds are
        // half-open like `inside`, so adjacent tabs never both report a hit on their shared edge.
        return localX >= x && localX < x + width && localY >= TAB_Y && localY < TAB_Y + TAB_HEIGHT;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String status = managementStatusLabel();
        int statusWidth = font.width(status) + 10;
        // Gives the title whatever width is left beside the badge, but never less than 24 pixels.
        int titleMax = Math.max(24, imageWidth - 14 - statusWidth - titleLabelX);
        g.drawString(font, fitText(title.getString(), titleMax), titleLabelX, titleLabelY, PTScreenTheme.TEXT, false);
        PTScreenTheme.badge(g, font, status, imageWidth - 7, 4, managementStatusColor());
        renderManagementLabels(g, mouseX, mouseY);
    }

    protected abstract void renderManagementLabels(GuiGraphics g, int mouseX, int mouseY);
}
