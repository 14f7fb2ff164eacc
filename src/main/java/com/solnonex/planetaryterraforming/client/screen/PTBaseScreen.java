/*
 * A shared base for container screens that positions every widget relative to the screen's
 * top-left corner and handles text that must fit a given width. Subclasses pass in their image
 * size, and each `drawX` helper adds `leftPos`/`topPos` to local coordinates before delegating to
 * `PTScreenTheme`. `render` paints the background, then the menu contents, then any slot tooltip.
 * The static helpers, `inside`, `abbreviate` and `compactNumber`, give subclasses hit tests and
 * short number and text labels.
 */
package com.solnonex.planetaryterraforming.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Shared design system for bespoke screens.
 */
public abstract class PTBaseScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /**
     * `imageWidth` and `imageHeight` replace the superclass defaults here because
     * `AbstractContainerScreen.init` centres the screen from them when it computes
     * `leftPos`/`topPos`, and `init` only runs after construction. Title label 9,7 puts the title
     * inside the 21-pixel header band that `PTScreenTheme.frame` draws.
     */
    protected PTBaseScreen(M menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(menu, playerInventory, title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 9;
        this.titleLabelY = 7;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The world backdrop is drawn first and the item tooltip last, so the tooltip always sits
        // on top of slots and labels.
        renderBackground(graphics, mouseX, mouseY, delta);
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
    }

    protected final void drawFrame(GuiGraphics g) {
        // The frame covers the full image rectangle in absolute screen coordinates, so subclasses
        // call this first in `renderBg` and draw panels over it.
        PTScreenTheme.frame(g, leftPos, topPos, imageWidth, imageHeight);
    }

    protected final void drawPanel(GuiGraphics g, int x, int y, int width, int height) {
        PTScreenTheme.panel(g, leftPos + x, topPos + y, width, height);
    }

    protected final void drawRaisedPanel(GuiGraphics g, int x, int y, int width, int height) {
        PTScreenTheme.raisedPanel(g, leftPos + x, topPos + y, width, height);
    }

    protected final void drawSlot(GuiGraphics g, int x, int y) {
        PTScreenTheme.slot(g, leftPos + x, topPos + y);
    }

    protected final void drawUpgradeSlot(GuiGraphics g, int x, int y) {
        PTScreenTheme.upgradeSlot(g, leftPos + x, topPos + y);
    }

    protected final void drawButton(GuiGraphics g, int x, int y, int width, int height) {
        PTScreenTheme.button(g, leftPos + x, topPos + y, width, height);
    }

    protected final void drawButton(GuiGraphics g, int x, int y, int width, int height, int accent) {
        PTScreenTheme.button(g, leftPos + x, topPos + y, width, height, accent);
    }

    protected final void drawToggle(GuiGraphics g, int x, int y, int width, int height, boolean active) {
        PTScreenTheme.toggle(g, leftPos + x, topPos + y, width, height, active);
    }

    protected final void drawGauge(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        PTScreenTheme.gauge(g, leftPos + x, topPos + y, width, height, value, max, color);
    }

    protected final void drawVerticalGauge(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        PTScreenTheme.verticalGauge(g, leftPos + x, topPos + y, width, height, value, max, color);
    }

    protected final void drawBadge(GuiGraphics g, String text, int rightX, int y, int color) {
        PTScreenTheme.badge(g, font, text, leftPos + rightX, topPos + y, color);
    }

    protected final void drawStatusIndicator(GuiGraphics g, int x, int y, int color) {
        PTScreenTheme.statusIndicator(g, leftPos + x, topPos + y, color);
    }

    protected final void drawGaugeMarker(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        PTScreenTheme.gaugeMarker(g, leftPos + x, topPos + y, width, height, value, max, color);
    }

    /**
     * Unlike the `draw*` helpers, this does not add `leftPos`/`topPos`: `centerX`/`y` must already
     * be in the caller's drawing space, such as the label space of `renderLabels`.
     */
    protected final void centered(GuiGraphics g, String text, int centerX, int y, int color) {
        PTScreenTheme.centered(g, font, text, centerX, y, color);
    }

    /**
     * Panel offsets and slot offsets are all local; slots step by 18 pixels, so a `firstSlotX` of
     * 29 puts the ninth column at 29 + 8*18 = 173, ending at 191. The panel is drawn first so that
     * the 27 main slots and 9 hotbar slots sit on top of it.
     */
    protected final void drawInventoryWell(GuiGraphics g, int panelX, int panelY, int panelW, int panelH, int firstSlotX, int mainSlotY, int hotbarSlotY) {
        drawRaisedPanel(g, panelX, panelY, panelW, panelH);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlot(g, firstSlotX + col * 18, mainSlotY + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            drawSlot(g, firstSlotX + col * 18, hotbarSlotY);
        }
    }

    /**
     * Returns "" for null text or a non-positive width, and the text unchanged if it already fits.
     * Otherwise it cuts the text to the widest prefix that leaves room for "…" and appends the
     * ellipsis.
     */
    protected final String fitText(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        // When `maxWidth` is narrower than the ellipsis itself, the target clamps to 0 and the
        // result is the ellipsis alone.
        int target = Math.max(0, maxWidth - font.width(ellipsis));
        String result = font.plainSubstrByWidth(text, target);
        return result + ellipsis;
    }

    protected final void drawFittedString(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        g.drawString(font, fitText(text, maxWidth), x, y, color, false);
    }

    protected final void centeredFitted(GuiGraphics g, String text, int centerX, int y, int maxWidth, int color) {
        String fitted = fitText(text, maxWidth);
        centered(g, fitted, centerX, y, color);
    }

    /**
     * Half-open bounds: `x` and `y` count as inside, `x + width` and `y + height` do not, so
     * `inside(10, 5, 0, 0, 10, 10)` is false.
     */
    protected static boolean inside(int mx, int my, int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /**
     * Cuts by character count, not pixel width; `abbreviate("Generator", 5)` gives "Gene…", five
     * characters with the ellipsis.
     */
    protected static String abbreviate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        // With `max` of 0 or 1 there is no room for an ellipsis, so the plain prefix is returned.
        return max <= 1 ? value.substring(0, max) : value.substring(0, max - 1) + "…";
    }

    /**
     * Formats with one decimal: 1500 gives "1.5k", 2_500_000 gives "2.5M", 999 stays "999".
     * Negative values keep their sign through `Math.abs` only being used for the threshold.
     * `String.format` uses the default locale, so the decimal separator can vary.
     */
    protected static String compactNumber(int value) {
        int absolute = Math.abs(value);
        if (absolute >= 1_000_000) {
            return String.format("%.1fM", value / 1_000_000.0);
        }
        if (absolute >= 1_000) {
            return String.format("%.1fk", value / 1_000.0);
        }
        return Integer.toString(value);
    }
}
