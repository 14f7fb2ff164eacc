/*
 * Draws every shape the screens use, as plain coloured rectangles through `GuiGraphics.fill` at
 * absolute coordinates. The colours are packed ARGB with full alpha, and composite shapes such as
 * buttons, slots and badges are built by layering later fills over earlier ones. The base screens
 * convert local positions to absolute ones before calling in, except for `centered`, which draws
 * exactly where it is told.
 */
package com.solnonex.planetaryterraforming.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Centralized visual language for bespoke Planetary Terraforming screens.
 */
public final class PTScreenTheme {
    public static final int BACKGROUND = 0xFF11191E;
    public static final int BACKGROUND_RAISED = 0xFF172229;
    public static final int PANEL = 0xFF19252C;
    public static final int PANEL_DARK = 0xFF0F171C;
    public static final int PANEL_INSET = 0xFF10171B;
    public static final int BORDER = 0xFF50616A;
    public static final int BORDER_DARK = 0xFF26343B;
    public static final int ACCENT = 0xFF45C6E8;
    public static final int TEXT = 0xFFE6EEF2;
    public static final int MUTED = 0xFF9FB1BA;
    public static final int DISABLED = 0xFF657078;

    public static final int GOOD = 0xFF55C76A;
    public static final int WARNING = 0xFFE3A63A;
    public static final int ERROR = 0xFFD95555;
    public static final int ENERGY = 0xFFE3AD31;
    public static final int WATER = 0xFF3DADEB;
    public static final int OXYGEN = 0xFF55D9E8;
    public static final int ATMOSPHERE = 0xFFA06BE8;
    public static final int PRESSURE = 0xFFD7E7ED;

    public static final int BUTTON = 0xFF30434C;
    public static final int BUTTON_TOP = 0xFF6AA7B9;
    public static final int BUTTON_BOTTOM = 0xFF16242B;
    public static final int BUTTON_ACTIVE = 0xFF245565;
    public static final int BUTTON_GOOD = 0xFF285E3A;
    public static final int BUTTON_WARNING = 0xFF664B22;
    public static final int BUTTON_ERROR = 0xFF642E2E;

    private PTScreenTheme() {}

    public static void frame(GuiGraphics g, int x, int y, int width, int height) {
        // Fill, then a 2-pixel accent border, then a 1-pixel divider at y+21 marking off the
        // header row where titles and badges go.
        g.fill(x, y, x + width, y + height, BACKGROUND_RAISED);
        border(g, x, y, width, height, ACCENT, 2);
        g.fill(x + 2, y + 21, x + width - 2, y + 22, BORDER_DARK);
    }

    public static void panel(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, PANEL_DARK);
        border(g, x, y, width, height, BORDER_DARK, 1);
    }

    public static void raisedPanel(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, PANEL);
        border(g, x, y, width, height, BORDER, 1);
    }

    public static void slot(GuiGraphics g, int x, int y) {
        // An 18x18 outline with a 1-pixel border around a 16x16 inset.
        g.fill(x, y, x + 18, y + 18, BORDER);
        g.fill(x + 1, y + 1, x + 17, y + 17, PANEL_INSET);
    }

    public static void upgradeSlot(GuiGraphics g, int x, int y) {
        slot(g, x, y);
        // Two bars crossing at the slot centre form a plus mark: a vertical bar 4 wide by 10 tall
        // and a horizontal bar 10 wide by 4 tall.
        g.fill(x + 7, y + 4, x + 11, y + 14, 0xFF263841);
        g.fill(x + 4, y + 7, x + 14, y + 11, 0xFF263841);
    }

    public static void button(GuiGraphics g, int x, int y, int width, int height) {
        button(g, x, y, width, height, BUTTON);
    }

    public static void button(GuiGraphics g, int x, int y, int width, int height, int accent) {
        // The body is filled first and the 1-pixel edges are drawn over it, so the dark side edges
        // also cover the ends of the top and bottom lines.
        g.fill(x, y, x + width, y + height, accent);
        g.fill(x, y, x + width, y + 1, BUTTON_TOP);
        g.fill(x, y + height - 1, x + width, y + height, BUTTON_BOTTOM);
        g.fill(x, y, x + 1, y + height, BORDER_DARK);
        g.fill(x + width - 1, y, x + width, y + height, BORDER_DARK);
    }

    public static void toggle(GuiGraphics g, int x, int y, int width, int height, boolean active) {
        button(g, x, y, width, height, active ? BUTTON_ACTIVE : BUTTON);
        int lamp = active ? GOOD : DISABLED;
        // The lamp is a 5-pixel-wide strip inset 5 pixels from the top and bottom, so its height
        // is `height - 10`.
        g.fill(x + 5, y + 5, x + 10, y + height - 5, lamp);
    }

    public static void gauge(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        g.fill(x, y, x + width, y + height, BORDER_DARK);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_INSET);
        // A zero or negative value or max leaves an empty trough and also prevents division by
        // zero below.
        if (value <= 0 || max <= 0) return;
        int inner = Math.max(1, width - 2);
        // The fill is proportional to the inner width, with at least 1 pixel for any positive
        // value and capped at the full width when value exceeds max. For example, width 171 gives
        // inner 169, and 500/1000 rounds 84.5 to 85 pixels.
        int fill = Math.max(1, Math.min(inner, (int) Math.round(inner * ((double) value / max))));
        g.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, color);
    }

    public static void verticalGauge(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        g.fill(x, y, x + width, y + height, BORDER_DARK);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_INSET);
        if (value <= 0 || max <= 0) return;
        int inner = Math.max(1, height - 2);
        int fill = Math.max(1, Math.min(inner, (int) Math.round(inner * ((double) value / max))));
        // Same rule as `gauge`, but the bar grows upward from the bottom inner edge.
        g.fill(x + 1, y + height - 1 - fill, x + width - 1, y + height - 1, color);
    }

    /**
     * A small status lamp; the ink glyph depends on the color: a check mark for GOOD,
     * an exclamation mark for WARNING, a cross for ERROR and a dash otherwise.
     */
    public static void statusIndicator(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y, x + 11, y + 11, BORDER_DARK);
        g.fill(x + 1, y + 1, x + 10, y + 10, color);
        int ink = PANEL_INSET;
        // Colours are matched by exact int value, so only the `GOOD`, `WARNING` and `ERROR`
        // constants get a glyph; `DISABLED` or any other colour gets the dash.
        if (color == GOOD) {
            g.fill(x + 3, y + 5, x + 5, y + 7, ink);
            g.fill(x + 4, y + 6, x + 6, y + 8, ink);
            g.fill(x + 5, y + 5, x + 7, y + 7, ink);
            g.fill(x + 6, y + 4, x + 8, y + 6, ink);
            g.fill(x + 7, y + 3, x + 9, y + 5, ink);
        } else if (color == WARNING) {
            g.fill(x + 5, y + 2, x + 7, y + 7, ink);
            g.fill(x + 5, y + 8, x + 7, y + 10, ink);
        } else if (color == ERROR) {
            // Each pass draws one 2x2 block on each diagonal; five passes give two crossing
            // strokes from (3,3) to (9,9) and from (7,3) to (1,9) relative to the lamp.
            for (int i = 0; i < 5; i++) {
                g.fill(x + 3 + i, y + 3 + i, x + 5 + i, y + 5 + i, ink);
                g.fill(x + 7 - i, y + 3 + i, x + 9 - i, y + 5 + i, ink);
            }
        } else {
            g.fill(x + 3, y + 5, x + 8, y + 7, ink);
        }
    }

    /** A marker line drawn over a gauge at the given value. */
    public static void gaugeMarker(GuiGraphics g, int x, int y, int width, int height, int value, int max, int color) {
        // With max 0 or no inner width, nothing is drawn.
        if (max <= 0 || width <= 2) return;
        int inner = Math.max(1, width - 2);
        // The value is mapped onto the inner width like `gauge`, with negatives treated as 0, and
        // the position is clamped to the last inner pixel. In a 171-wide gauge, value == max gives
        // round(169) = 169, which is clamped to 168, so `markerX` = x + 169.
        int markerX = x + 1 + Math.max(0, Math.min(inner - 1, (int) Math.round(inner * (Math.max(0, value) / (double) max))));
        // The 1-pixel line reaches one pixel above and below the gauge so it stands out over the
        // border.
        g.fill(markerX, y - 1, markerX + 1, y + height + 1, color);
    }

    /**
     * `rightX` is the badge's right edge, and it grows leftward by the text width plus 5 pixels of
     * padding per side, 13 pixels tall, with a coloured top line and a dark bottom line.
     */
    public static void badge(GuiGraphics g, Font font, String text, int rightX, int y, int color) {
        int pad = 5;
        int width = font.width(text) + pad * 2;
        int left = rightX - width;
        g.fill(left, y, rightX, y + 13, PANEL_DARK);
        g.fill(left, y, rightX, y + 1, color);
        g.fill(left, y + 12, rightX, y + 13, BORDER_DARK);
        g.drawString(font, text, left + pad, y + 3, color, false);
    }

    public static void centered(GuiGraphics g, Font font, String text, int centerX, int y, int color) {
        // Integer halving means text with an odd pixel width sits half a pixel to the right of
        // true centre.
        g.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    public static void border(GuiGraphics g, int x, int y, int width, int height, int color, int thickness) {
        // Four strips of `thickness` pixels drawn inside the rectangle, top, bottom, left then
        // right; the corners are painted twice.
        g.fill(x, y, x + width, y + thickness, color);
        g.fill(x, y + height - thickness, x + width, y + height, color);
        g.fill(x, y, x + thickness, y + height, color);
        g.fill(x + width - thickness, y, x + width, y + height, color);
    }
}
